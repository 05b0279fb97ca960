/*
 * Tests ExternalPinInput against the serial port module of a ModuleManager. That module records
 * every written frame and hands back queued replies in order. pad() creates a new manager, port
 * and pin input on each call, so after a second pad() call the test talks only to the newer port.
 * Replies must be queued before the call that reads them. Requests are found by their index in the
 * written list, and other bytes the code writes make those indices skip. SP_OVERSEAS requests
 * carry binary fields after a two-byte command code, while SP requests carry values as ASCII hex.
 */
package com.newland.sdk.me.module.externalPininput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.newland.sdk.module.externalPin.PinpadExtParams;
import com.newland.sdk.module.externalPin.PinpadInitExtParams;
import com.newland.sdk.module.pin.AccountInputType;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.CipherExtParams;
import com.newland.sdk.module.pin.CipherMode;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.KeyType;
import com.newland.sdk.module.pin.LoadKeyMode;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.Baudrate;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.module.serialport.SerialPortModule;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.ModuleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExternalPinInputTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SerialPortModule port;

    private static byte[] h(String hex) {
        return InnerUtils.hex2byte(hex);
    }

    private static byte[] a(String ascii) {
        return ascii.getBytes();
    }

    private static byte[] cat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private ExternalPinInput pad(PinpadModel model) {
        ModuleManager mm = new ModuleManager();
        port = mm.getSerialPortModule();
        ExternalPinInput pin = new ExternalPinInput(mm, context);
        // init must succeed before any command, and every pad here uses 115200 baud.
        assertTrue(pin.init(new PinpadInitExtParams(model, Baudrate.BPS_115200)));
        return pin;
    }

    /** The pad takes the request (ACK) and answers with a frame carrying body. */
    private void answer(byte[] body) {
        port.queue(h("06"), PinpadTransport.frame(body));
    }

    /** The body of the n-th frame written to the pad. */
    private byte[] sent(int n) {
        byte[] f = port.getWritten().get(n);
        // A frame is a 02 byte, a two-byte big-endian body length, the body and two trailing
        // bytes. The body therefore runs from offset 3 to the length minus 2, and a frame shorter
        // than 5 bytes would make this throw.
        return Arrays.copyOfRange(f, 3, f.length - 2);
    }

    /**
     * Fails, with the offending log line as its message, if any log entry Robolectric captured
     * contains one of the given strings.
     */
    private static void assertNotLogged(String... secrets) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            for (String secret : secrets) {
                assertFalse(item.msg, item.msg.contains(secret));
            }
        }
    }

    /**
     * Records every callback in order. The four terminal callbacks release the latch, while key
     * and backspace events only append, so await returns once entry ends.
     */
    private static class Listener implements PinInputListener {
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> events = new ArrayList<>();
        byte[] pin;

        public void onFinish(int length, byte[] pinBlock, byte[] ksn) {
            pin = pinBlock;
            events.add("finish:" + length);
            done.countDown();
        }

        public void onError(int code, String message) {
            events.add("error:" + code + ":" + message);
            done.countDown();
        }

        public void onCancel() {
            events.add("cancel");
            done.countDown();
        }

        public void onTimeout() {
            events.add("timeout");
            done.countDown();
        }

        public void onBackspace() {
            events.add("backspace");
        }

        public void onKeyPress() {
            events.add("key");
        }

        /**
         * Fails the test if no terminal callback arrives within 10 seconds.
         */
        List<String> await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return events;
        }
    }

    @Test
    public void initSetsModelAndInfoReadsVersion() {
        ExternalPinInput pin = pad(PinpadModel.SP_OVERSEAS);
        assertEquals(PinpadModel.SP_OVERSEAS, pin.getPinpadModel());
        // The version query goes out as VR. The reply body is VS followed by the version text, and
        // getInfo returns that text without the code.
        answer(cat(a("VS"), a("V04.00.05")));
        assertEquals("V04.00.05", pin.getInfo("version"));
        assertArrayEquals(a("VR"), sent(0));

        ExternalPinInput noContext = new ExternalPinInput(new ModuleManager());
        assertTrue(noContext.init(new PinpadInitExtParams(PinpadModel.SP_OVERSEAS, Baudrate.BPS_115200)));
        assertEquals(PinpadModel.SP_OVERSEAS, noContext.getPinpadModel());
    }

    @Test
    public void spWorkingKeysAreKeptInTheKeyFile() {
        ExternalPinInput pin = pad(PinpadModel.SP);
        // On SP the working keys are not sent to the pad. Both go into the key file record for
        // index 3: the DES PIN key as pinKey and the SM4 track key as dataEncryptSm4Key.
        assertTrue(pin.loadWorkingKey(WorkingKeyType.PIN, AlgorithmMode.DES, 3, 0, h("0011223344556677"), null));
        assertTrue(pin.loadWorkingKey(WorkingKeyType.TRACK, AlgorithmMode.SM4, 3, 199, h("8899AABBCCDDEEFF"), null));
        KeyRecord record = new KeyFileStore(context).readRecords().get("3");
        assertEquals("0011223344556677", record.getPinKey());
        assertEquals("8899AABBCCDDEEFF", record.getDataEncryptSm4Key());
        assertTrue(port.getWritten().isEmpty());
    }

    @Test
    public void spFailedWorkingKeyLoadIsNotTakenAsLoaded() {
        ExternalPinInput pin = pad(PinpadModel.SP);
        // A 5-byte key is refused. The second identical call also fails, which shows the first
        // failure was not recorded as a loaded key.
        assertFalse(pin.loadWorkingKey2(49, 3, 0, new byte[5], WorkingKeyType.TRACK));
        assertFalse(pin.loadWorkingKey2(49, 3, 0, new byte[5], WorkingKeyType.TRACK));
    }

    @Test
    public void spDesEncryptSendsItsMode() {
        ExternalPinInput pin = pad(PinpadModel.SP);
        // On SP, replies are read as frames with no ACK in front. The last reply carries C002 and
        // then the result as ASCII hex, and desEncrypt returns it as bytes: the text A1A2...A8
        // becomes 8 bytes.
        port.queue(PinpadTransport.frame(h("00")), PinpadTransport.frame(h("02")), PinpadTransport.frame(h("10")),
                PinpadTransport.frame(cat(h("C002"), a("A1A2A3A4A5A6A7A8"))));
        assertArrayEquals(h("A1A2A3A4A5A6A7A8"), pin.desEncrypt(48, 3, 0, h("0102030405060708")));
        // The data goes as ASCII hex between 1B48 3010 and 0D0A; the mode 48 is the byte 30 that
        // follows 1B48.
        assertArrayEquals(cat(h("1B483010"), a("0102030405060708"), h("0D0A")), sent(0));
    }

    @Test
    public void overseasEncryptedMasterKeyWithoutModeIsDes() {
        ExternalPinInput pin = pad(PinpadModel.SP_OVERSEAS);
        byte[] key = h("00112233445566778899AABBCCDDEEFF");
        // Nothing is queued, so the call fails, but its request is still written. It holds code
        // 50, then fields including index 05 and key length 0010 (16), then the key.
        assertFalse(pin.loadMasterKey(LoadKeyMode.CUSTOM_ENCRYPT, null, 5, key, null, null));
        assertArrayEquals(cat(a("50"), h("010203050010"), key), sent(0));
    }

    @Test
    public void loadIpekAndKsnIncrease() {
        ExternalPinInput pin = pad(PinpadModel.SP_OVERSEAS);
        // Overseas status replies carry the reply code, a 00 byte and a two-character ASCII
        // status. A status of 00 means success, and any other status, such as 45 below, makes the
        // call return false.
        answer(cat(a("7d"), h("00"), a("00")));
        byte[] ksn = h("FFFF9876543210E00000");
        assertTrue(pin.loadIPEK(LoadKeyMode.PLAIN, 3, ksn, h("00112233445566778899AABBCCDDEEFF"), null));
        // The IPEK request carries index 03, key length 0010 and the key, followed by the 10-byte
        // KSN as given.
        assertArrayEquals(cat(a("7c"), h("00030100100011223344556677 8899AABBCCDDEEFF".replace(" ", "")), ksn), sent(0));
        answer(cat(a("7h"), h("00"), a("45")));
        assertFalse(pin.ksnIncrease(3));
        // ksnIncrease sends 7g with the index as a single byte, and this request is the third
        // frame written.
        assertArrayEquals(cat(a("7g"), h("03")), sent(2));
    }

    @Test
    public void deleteKeys() {
        ExternalPinInput pin = pad(PinpadModel.SP_OVERSEAS);
        answer(cat(a("BK"), h("00"), a("00")));
        assertTrue(pin.deleteKey(KeyType.PIN_KEY, AlgorithmMode.DES, 5));
        // Index 5 leads, followed by two bytes that differ between this DES PIN key and the SM4
        // DUKPT key below.
        assertArrayEquals(cat(a("BJ"), h("050002")), sent(0));
        answer(cat(a("BK"), h("00"), a("43")));
        assertFalse(pin.deleteDukpt(AlgorithmMode.SM4, 7));
        assertArrayEquals(cat(a("BJ"), h("070403")), sent(2));

        ExternalPinInput sp = pad(PinpadModel.SP);
        port.queue(PinpadTransport.frame(h("00")), PinpadTransport.frame(h("01AA")));
        // SP deletion sends the index as ASCII hex between 1B52 and 0D0A, so 26 becomes 1A, and it
        // then reads two framed replies.
        assertTrue(sp.deleteKey(KeyType.MASTER_KEY, AlgorithmMode.DES, 26));
        assertArrayEquals(cat(h("1B52"), a("1A"), h("0D0A")), sent(0));
    }

    @Test
    public void dukptKsnAndEncryption() {
        ExternalPinInput pin = pad(PinpadModel.SP_OVERSEAS);
        answer(cat(a("35"), h("00"), a("00"), h("FFFF9876543210E00001")));
        // The KSN query sends 34 and the index. The 10 bytes after the success status are returned
        // as the KSN.
        assertArrayEquals(h("FFFF9876543210E00001"), pin.getDukptKsn(2));
        assertArrayEquals(cat(a("34"), h("02")), sent(0));

        answer(cat(h("3766"), h("00"), a("00"), h("0008"), h("A1A2A3A4A5A6A7A8")));
        byte[] out = pin.encrypt(KeyManagement.DUKPT, AlgorithmMode.DES, CipherMode.ECB, 1, 2, h("0102030405"), null).getData();
        assertArrayEquals(h("A1A2A3A4A5A6A7A8"), out);
        // Five data bytes are zero-padded to 8 with length 0008. When no CipherExtParams is given,
        // eight zero bytes follow the data.
        assertArrayEquals(cat(h("3765"), h("0204010008"), h("0102030405000000"), new byte[8]), sent(2));
        assertNotLogged("0102030405");
    }

    @Test
    public void sm4EncryptAndCbcDecrypt() {
        ExternalPinInput pin = pad(PinpadModel.SP_OVERSEAS);
        byte[] block = h("00112233445566778899AABBCCDDEEFF");
        byte[] cipher = h("F0E1D2C3B4A5968778695A4B3C2D1E0F");
        answer(cat(h("376E"), h("00"), a("00"), h("0010"), cipher));
        assertArrayEquals(cipher, pin.encrypt(KeyManagement.MKSK, AlgorithmMode.SM4, CipherMode.ECB, 1, 4, block, null).getData());
        // SM4 blocks are 16 bytes, so the length field is 0010 and a full block is sent without
        // padding.
        assertArrayEquals(cat(h("376D"), h("04020010"), block), sent(0));

        CipherExtParams iv = new CipherExtParams();
        iv.setCbcInit(h("0F0E0D0C0B0A09080706050403020100"));
        answer(cat(h("376E"), h("00"), a("00"), h("0010"), block));
        assertArrayEquals(block, pin.decrypt(KeyManagement.MKSK, AlgorithmMode.SM4, CipherMode.CBC, 1, 4, cipher, iv).getData());
        // CBC differs from ECB in the byte before the length (03 instead of 02), and it appends
        // the IV from CipherExtParams after the data.
        assertArrayEquals(cat(h("376D"), h("04030010"), cipher, iv.getCbcInit()), sent(2));
    }

    @Test
    public void macIsAskedOfThePad() {
        ExternalPinInput pin = pad(PinpadModel.SP_OVERSEAS);
        answer(cat(a("8D"), h("0200"), a("00"), h("1122334455667788")));
        assertArrayEquals(h("1122334455667788"), pin.calcMac(KeyManagement.MKSK, 0, 1, 2, h("0102030405"), null).getMac());
        // The MAC request pads 5 bytes to 8 and ends with 0000. The 8 bytes after the reply's
        // status become getMac.
        assertArrayEquals(cat(a("8C"), h("020000030008"), h("0102030405000000"), h("0000")), sent(0));
        // After the reply is read, a lone ACK is written back as the second frame.
        assertArrayEquals(h("06"), port.getWritten().get(1));
    }

    @Test
    public void rsaLoadAndEncrypt() {
        ExternalPinInput pin = pad(PinpadModel.SP_OVERSEAS);
        // Loading RSA expects only an ACK, not a reply frame.
        port.queue(h("06"));
        assertTrue(pin.loadRSA(1, 4, h("A1B2C3D4"), h("010001")));
        // Modulus A1B2C3D4 and exponent 010001 each follow a two-byte length, 0004 and 0003, and
        // four zero bytes close the request.
        assertArrayEquals(cat(a("7i"), h("01000400 04A1B2C3D40003010001 00000000".replace(" ", ""))), sent(0));
        answer(cat(a("7l"), h("00"), a("00"), h("0004"), h("99887766")));
        assertArrayEquals(h("99887766"), pin.rsaEncryDecry(1, h("11223344")));
        assertArrayEquals(cat(a("7k"), h("01000411223344")), sent(2));
    }

    @Test
    public void pinEntryFinishesWithPinBlock() throws Exception {
        ExternalPinInput pin = pad(PinpadModel.SP_OVERSEAS);
        answer(cat(a("33"), h("00"), a("00"), h("3004"), h("1A2B3C4D5E6F7081")));
        Listener listener = new Listener();
        pin.startExternalPinInput(KeyManagement.MKSK, AlgorithmMode.DES, 1, 2, "6225880012345678", 30, listener,
                new PinpadExtParams(AccountInputType.USE_ACCOUNT, 4, 6));
        assertEquals(Arrays.asList("finish:8"), listener.await());
        assertArrayEquals(h("1A2B3C4D5E6F7081"), listener.pin);
        // The PAN goes as ASCII text after 32 0200 00, and the 30-second timeout appears as 001E
        // among the trailing fields.
        assertArrayEquals(cat(a("32"), h("020000"), a("6225880012345678"), h("1C010006001E001C1C1C1C")), sent(0));
        assertNotLogged("1A2B3C4D5E6F7081", "6225880012345678");
    }

    @Test
    public void pinEntryFailuresReachTheListener() throws Exception {
        Listener sp = new Listener();
        // SP has no DUKPT PIN entry, so the listener gets onError -1 with this message.
        pad(PinpadModel.SP).startExternalPinInput(KeyManagement.DUKPT, AlgorithmMode.DES, 1, 2, null, 30, sp, null);
        assertEquals("error:-1:Don`t support this key manage type or algorithm", sp.await().get(0));

        ExternalPinInput pin = pad(PinpadModel.SP_OVERSEAS);
        port.queue(h("15"));
        PinpadExtParams params = new PinpadExtParams(AccountInputType.UNUSE_ACCOUNT, 4, 6);
        // Setting a password range makes the code send it to the pad before entry. The pad's NAK
        // (15) then aborts entry with onError -103, and the NAK byte appears in the message.
        params.setPwdRange(h("0406"));
        Listener overseas = new Listener();
        pin.startExternalPinInput(KeyManagement.MKSK, AlgorithmMode.DES, 1, 2, null, 30, overseas, params);
        assertEquals("error:-103:set pwd range,res=15", overseas.await().get(0));
    }

    @Test
    public void pinEntryWithKeyPressPollsKeys() throws Exception {
        ExternalPinInput pin = pad(PinpadModel.SP_OVERSEAS);
        // Key-press frames are 20 bytes that start with 36 68 and hold the key byte at offset 4. A
        // 2A there yields one onKeyPress, and 0D yields no event before the result frame ends
        // entry.
        byte[] key = new byte[20];
        key[0] = 0x36;
        key[1] = 0x68;
        key[4] = 0x2A;
        byte[] enter = key.clone();
        enter[4] = 0x0D;
        byte[] result = cat(a("33"), h("00"), a("00"), h("3104"), h("1A2B3C4D5E6F7081"), new byte[12]);
        port.queue(h("06"), h("06"), PinpadTransport.frame(key), h("06"), PinpadTransport.frame(enter),
                PinpadTransport.frame(result));
        PinpadExtParams params = new PinpadExtParams(AccountInputType.UNUSE_ACCOUNT, 4, 6);
        params.setKeyPress(true);
        Listener listener = new Listener();
        pin.startExternalPinInput(KeyManagement.MKSK, AlgorithmMode.DES, 1, 2, null, 30, listener, params);
        assertEquals(Arrays.asList("key", "finish:8"), listener.await());
        assertArrayEquals(h("1A2B3C4D5E6F7081"), listener.pin);
        // With key press on, the second frame written polls keys with 6g and 03.
        assertArrayEquals(cat(a("6g"), h("03")), sent(1));
    }

    @Test
    public void messagesAndScreen() {
        ExternalPinInput pin = pad(PinpadModel.SP_OVERSEAS);
        answer(cat(a("VS"), a("V04.00.05")));
        port.queue(h("06"));
        assertTrue(pin.showMessage(Arrays.asList("AB"), null));
        byte[] dots = new byte[32];
        Arrays.fill(dots, 0, 16, (byte) 'A');
        Arrays.fill(dots, 16, 32, (byte) 'B');
        // Each character of AB becomes 16 bytes, placed between 36 0200 and 1C1C. The version
        // reply queued first is consumed before this request, which is the third frame written.
        assertArrayEquals(cat(a("36"), h("0200"), dots, h("1C1C")), sent(2));
        port.queue(h("15"));
        assertFalse(pin.showMessage(Arrays.asList("AB"), null));

        Locale locale = Locale.getDefault();
        // The byte-array form runs under Locale.US, and finally restores the default so later
        // tests keep it.
        Locale.setDefault(Locale.US);
        try {
            port.queue(h("06"));
            assertTrue(pin.showMessage(Arrays.asList(a("Hi"), new byte[0], a("Yo"))));
            // Lines follow code 3C and are joined by 1C, so an empty line gives 1C1C, and a final
            // 1C ends the request.
            assertArrayEquals(cat(a("3C"), a("Hi"), h("1C1C"), a("Yo"), h("1C")), sent(port.getWritten().size() - 1));
        } finally {
            Locale.setDefault(locale);
        }
        port.queue(h("06"));
        assertTrue(pin.clearScreen());
        // clearScreen writes 4e and then one more frame, so its request is second to last.
        assertArrayEquals(a("4e"), sent(port.getWritten().size() - 2));
        port.queue(h("06"));
        pin.backToMainScreen();
        assertArrayEquals(a("88"), sent(port.getWritten().size() - 2));
        pin.cancelPinInput();
        // cancelPinInput needs no reply, and its 38 is the last frame written.
        assertArrayEquals(a("38"), sent(port.getWritten().size() - 1));
    }
}
