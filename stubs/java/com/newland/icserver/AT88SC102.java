/*
 * Stand-in for the AT88SC102 memory card in the device's IC card reader (a device; can't be had
 * here). The card in the reader is taken when the object is made: its memory is the hex in the
 * system property "icserver.at88sc102" (no card when unset), its password the hex in
 * "icserver.at88sc102.psw" (when unset, erase and write need no verified password).
 */
package com.newland.icserver;

import com.newland.sdk.utils.ISOUtils;

import java.util.Arrays;

public class AT88SC102 {
    private final byte[] memory = hex(System.getProperty("icserver.at88sc102"));
    private byte[] password = hex(System.getProperty("icserver.at88sc102.psw"));
    private boolean opened;
    private boolean verified;

    public int open() {
        opened = memory != null;
        verified = password == null;
        return opened ? 0 : -1;
    }

    public boolean verifyPassword(byte[] psw) {
        boolean ok = opened && Arrays.equals(psw, password);
        verified |= ok;
        return ok;
    }

    /** The bytes read followed by the status word 90 00, or 6B 00 for a range off the card. */
    public byte[] read(short offset, short length) {
        if (!opened) {
            return null;
        }
        if (offset < 0 || length < 0 || offset + length > memory.length) {
            return new byte[] {0x6B, 0x00};
        }
        byte[] out = Arrays.copyOf(Arrays.copyOfRange(memory, offset, offset + length), length + 2);
        out[length] = (byte) 0x90;
        return out;
    }

    /** Erased bits read 1, so the erased bytes become FF. */
    public boolean eraseData(short offset, short length) {
        if (!writable(offset, length)) {
            return false;
        }
        Arrays.fill(memory, offset, offset + length, (byte) 0xFF);
        return true;
    }

    /** Writing only clears bits, so a byte takes the data only where it was erased before. */
    public boolean write(short offset, byte[] data) {
        if (!writable(offset, data.length)) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            memory[offset + i] &= data[i];
        }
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

    private boolean writable(int offset, int length) {
        return opened && verified && offset >= 0 && length >= 0 && offset + length <= memory.length;
    }

    private static byte[] hex(String s) {
        return s == null ? null : ISOUtils.hex2byte(s);
    }
}
