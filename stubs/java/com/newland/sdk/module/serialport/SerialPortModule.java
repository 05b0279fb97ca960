/*
 * Stand-in for the serial link to the external pinpad (a device that can't be had here).
 * It records what is written and hands out, in order, the bytes a run or test queued as the
 * pad's output. No protocol logic. A read that finds nothing queued returns 0 at once, as a
 * timed-out read of the real link does.
 */
package com.newland.sdk.module.serialport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class SerialPortModule {
    private final List<byte[]> written = new ArrayList<>();
    private final ArrayDeque<Byte> output = new ArrayDeque<>();
    private boolean open;
    private int baudrate;

    public synchronized boolean open(int baudrate) {
        this.baudrate = baudrate;
        this.open = true;
        return true;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized int getBaudrate() {
        return baudrate;
    }

    /** Returns the count written, or -1 when the link is not open. */
    public synchronized int write(byte[] data) {
        if (!open) {
            return -1;
        }
        written.add(data.clone());
        return data.length;
    }

    /** Returns the count read (0 when nothing is queued), or -1 when the link is not open. */
    public synchronized int read(byte[] buf, int offset, int len, int timeoutMs) {
        if (!open) {
            return -1;
        }
        int n = 0;
        while (n < len && !output.isEmpty()) {
            buf[offset + n++] = output.poll();
        }
        return n;
    }

    /** Queues bytes as the pad's output, to be read after anything queued before. */
    public synchronized void queue(byte[]... chunks) {
        for (byte[] chunk : chunks) {
            for (byte b : chunk) {
                output.add(b);
            }
        }
    }

    /** Everything written so far, one entry per write. */
    public synchronized List<byte[]> getWritten() {
        return new ArrayList<>(written);
    }
}
