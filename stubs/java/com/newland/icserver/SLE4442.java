/*
 * Stand-in for the SLE4442 memory card in the device's IC card reader (a device; can't be had
 * here). The card in the reader is taken when the object is made: its memory is the hex in the
 * system property "icserver.sle4442" (no card when unset), its password the hex in
 * "icserver.sle4442.psw" (when unset, write needs no verified password), its ATR the hex in
 * "icserver.sle4442.atr".
 */
package com.newland.icserver;

import com.newland.sdk.utils.ISOUtils;

import java.util.Arrays;

public class SLE4442 {
    private final byte[] memory = hex(System.getProperty("icserver.sle4442"));
    private final byte[] atr = hex(System.getProperty("icserver.sle4442.atr"));
    private byte[] password = hex(System.getProperty("icserver.sle4442.psw"));
    private boolean opened;
    private boolean verified;

    public int open() {
        opened = memory != null;
        verified = password == null;
        return opened ? 0 : -1;
    }

    public byte[] readAtrData() {
        return opened ? atr : null;
    }

    public boolean verify(byte zone, byte[] psw) {
        boolean ok = opened && Arrays.equals(psw, password);
        verified |= ok;
        return ok;
    }

    /** The bytes from the unsigned address followed by 90 00, or 6B 00 for a range off the card. */
    public byte[] read(byte offset, int length) {
        if (!opened) {
            return null;
        }
        int from = offset & 0xFF;
        if (length < 0 || from + length > memory.length) {
            return new byte[] {0x6B, 0x00};
        }
        byte[] out = Arrays.copyOf(Arrays.copyOfRange(memory, from, from + length), length + 2);
        out[length] = (byte) 0x90;
        return out;
    }

    public boolean write(byte offset, byte[] data) {
        int from = offset & 0xFF;
        if (!opened || !verified || from + data.length > memory.length) {
            return false;
        }
        System.arraycopy(data, 0, memory, from, data.length);
        return true;
    }

    public boolean changePassword(byte[] oldPsw, byte[] newPsw) {
        if (!opened || !Arrays.equals(oldPsw, password)) {
            return false;
        }
        password = newPsw;
        return true;
    }

    public void close() {
        opened = false;
        verified = false;
    }

    private static byte[] hex(String s) {
        return s == null ? null : ISOUtils.hex2byte(s);
    }
}
