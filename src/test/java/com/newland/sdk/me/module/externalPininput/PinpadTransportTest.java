/*
 * Tests PinpadTransport framing and helpers against the ModuleManager's serial port module, which
 * records writes and replays queued bytes. setUp initialises a fresh manager at 9600 baud and
 * checks that this rate reached the port. Replies are queued before each call. sendCommand, both
 * exchange forms and send differ in whether they write, whether they expect an ACK first, and
 * whether they strip the frame.
 */
package com.newland.sdk.me.module.externalPininput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.newland.sdk.module.externalPin.PinpadInitExtParams;
import com.newland.sdk.module.serialport.Baudrate;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.module.serialport.SerialPortModule;
import com.newland.sdk.mtype.ProcessTimeoutException;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.ModuleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinpadTransportTest {
    private SerialPortModule port;
    private PinpadTransport t;

    private static byte[] h(String hex) {
        return InnerUtils.hex2byte(hex);
    }

    @Before
    public void setUp() {
        ModuleManager mm = new ModuleManager();
        port = mm.getSerialPortModule();
        t = PinpadTransport.getInstance(mm, null);
        assertTrue(t.init(new PinpadInitExtParams(PinpadModel.SP_OVERSEAS, Baudrate.BPS_9600), false));
        assertEquals(9600, port.getBaudrate());
        assertEquals(PinpadModel.SP_OVERSEAS, t.getPinpadModel());
    }

    @Test
    public void sendCommandFramesRequestAndReturnsReplyBody() {
        port.queue(h("06"), PinpadTransport.frame(h("3533AA")));
        assertArrayEquals(h("3533AA"), t.sendCommand(h("3532"), h("0102"), 2000, true));
        // Code and data are joined into one body, 3532 0102. It is framed as 02, length 0004, the
        // body, and two trailing bytes ending in 03. The reply body comes back unframed.
        assertArrayEquals(h("020004353201020403"), port.getWritten().get(0));
        t.clearBuffer();
        // After the reply, an ACK byte shows up as the second write.
        assertArrayEquals(h("06"), port.getWritten().get(1));
    }

    @Test
    public void sendCommandAnswersWithControlByteOrNull() {
        port.queue(h("15"));
        // A lone control byte, NAK 15 or ACK 06, is returned as it is, in place of a body.
        assertArrayEquals(h("15"), t.sendCommand(h("3532"), null, 2000, true));
        port.queue(h("06"));
        assertArrayEquals(h("06"), t.sendCommand(h("3465"), null, 2000, true));
        // With nothing queued, the result is null rather than an exception.
        assertNull(t.sendCommand(h("3465"), null, 2000, true));
        byte[] broken = PinpadTransport.frame(h("3533"));
        // One flipped bit in the body makes the frame rejected, so null is returned.
        broken[5] ^= 1;
        port.queue(broken);
        assertNull(t.sendCommand(h("3532"), null, 2000, true));
    }

    @Test
    public void exchangeSendsOnlyNonEmptyRequestsAndTimesOut() {
        port.queue(PinpadTransport.frame(h("01AA")), PinpadTransport.frame(h("C002000000023031")));
        // An empty request reads the next reply without writing anything, and these replies come
        // with no ACK in front.
        assertArrayEquals(h("01AA"), t.exchange(new byte[0], 2000));
        assertEquals(0, port.getWritten().size());
        assertArrayEquals(h("C002000000023031"), t.exchange(h("C00200000002"), 2000));
        assertArrayEquals(PinpadTransport.frame(h("C00200000002")), port.getWritten().get(0));
        try {
            // With nothing queued, a 50 ms wait ends in ProcessTimeoutException, unlike
            // sendCommand, which returns null.
            t.exchange(new byte[0], 50);
            throw new AssertionError("no timeout");
        } catch (ProcessTimeoutException expected) {
        }
    }

    @Test
    public void rawExchangeWritesFrameAsGivenAndReturnsWholeReply() {
        byte[] reply = PinpadTransport.frame(h("0000ABCD"));
        port.queue(h("06"), reply);
        byte[] request = PinpadTransport.frame(h("360111"));
        // This form writes the request unchanged and returns the reply frame whole; a NAK gives
        // null.
        assertArrayEquals(reply, t.exchange(null, request, 2000));
        assertArrayEquals(request, port.getWritten().get(0));
        port.queue(h("15"));
        assertNull(t.exchange(null, request, 2000));
    }

    @Test
    public void sendWritesWithoutReadingAndReadTakesRawBytes() {
        port.queue(h("0102"));
        t.send(h("3338"), null);
        assertArrayEquals(PinpadTransport.frame(h("3338")), port.getWritten().get(0));
        // A null code with an empty body writes nothing.
        t.send(null, new byte[0]);
        assertEquals(1, port.getWritten().size());
        byte[] buf = new byte[4];
        // read returns the 2 bytes available and leaves the rest of the 4-byte buffer zero.
        assertEquals(2, t.read(buf, 4, 100));
        assertArrayEquals(h("01020000"), buf);
    }

    @Test
    public void encodingsAndPadding() {
        assertArrayEquals(h("1234"), PinpadTransport.toTwoBytes(0x1234));
        // encodeData hex-encodes only the first 2 bytes, in upper case. decodeData accepts lower
        // case but rejects an odd length or a non-hex digit.
        assertArrayEquals("1AF0".getBytes(), t.encodeData(h("1AF0FF"), 2));
        assertArrayEquals(h("1AF0"), t.decodeData("1af0".getBytes(), 4));
        assertNull(t.decodeData("1AF".getBytes(), 3));
        assertNull(t.decodeData("1G".getBytes(), 2));
        // formatData zero-pads to a multiple of 8 and gives null for empty input. formatSm4Data
        // pads to a multiple of 16, so 17 bytes become 32.
        assertArrayEquals(h("0102030405000000"), t.formatData(h("0102030405")));
        assertArrayEquals(h("0102030405060708"), t.formatData(h("0102030405060708")));
        assertEquals(32, t.formatSm4Data(new byte[17]).length);
        assertEquals(16, t.formatSm4Data(new byte[16]).length);
        assertNull(t.formatData(new byte[0]));
        // xor runs over the shorter input: FF^0F gives F0, 00^0F gives 0F, and AA is dropped.
        assertArrayEquals(h("F00F"), t.xor(h("FF00AA"), h("0F0F")));
    }
}
