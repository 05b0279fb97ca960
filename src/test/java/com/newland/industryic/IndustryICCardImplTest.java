package com.newland.industryic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndustryICCardImplTest {
    private static final byte[] PSW = {0x12, 0x34, 0x56};
    private static final byte[] WRONG = {0x65, 0x43, 0x21};
    private static final byte[] NEW_PSW = {0x0A, 0x0B, 0x0C};
    private static final byte[] DATA = {0x11, 0x22, 0x33};
    private static final byte[] ATR = {(byte) 0xA2, 0x13, 0x10, (byte) 0x91};

    @After
    public void removeCards() {
        for (String key : new String[] {"at88sc102", "at88sc102.psw", "sle4442", "sle4442.psw",
                "sle4442.atr"}) {
            System.clearProperty("icserver." + key);
        }
    }

    /** Puts a card of that kind holding size zero bytes (and a password if given) in the reader. */
    private static IndustryICCardImpl reader(String kind, int size, String psw) {
        System.setProperty("icserver." + kind, "00".repeat(size));
        if (psw != null) {
            System.setProperty("icserver." + kind + ".psw", psw);
        }
        System.setProperty("icserver.sle4442.atr", "A2131091");
        return new IndustryICCardImpl();
    }

    @Test
    public void at88sc102WritesReadsBackAndCloses() {
        IndustryICCardImpl card = reader("at88sc102", 196, "123456");
        assertEquals(0, card.open(3));
        assertTrue(card.write(PSW, 5, DATA));
        assertArrayEquals(DATA, card.read(PSW, 5, 3));
        // An odd start with an even length: the erase reaches the last byte written too.
        byte[] four = {0x44, 0x55, 0x66, 0x77};
        assertTrue(card.write(PSW, 9, four));
        assertArrayEquals(four, card.read(PSW, 9, 4));
        card.close();
        assertNull(card.read(PSW, 5, 3));
    }

    @Test
    public void sle4442OpensWithAtrWritesAndReadsBack() {
        IndustryICCardImpl card = reader("sle4442", 256, "123456");
        assertEquals(0, card.openWithATRVerification(14, ATR));
        assertTrue(card.write(PSW, 200, DATA));
        assertArrayEquals(DATA, card.read(PSW, 200, 3));
    }

    @Test
    public void openRefusesAtrFor102WrongAtrUnknownTypeAndMissingCard() {
        IndustryICCardImpl card = reader("sle4442", 256, null);
        assertNull(card.read(null, 0, 1));
        assertFalse(card.write(null, 0, DATA));
        assertEquals(1, card.openWithATRVerification(3, new byte[] {0x3B}));
        assertEquals(2, card.open(3));
        assertEquals(2, card.openWithATRVerification(14, new byte[] {(byte) 0xA2, 0x13}));
        assertEquals(0, card.open(14));
        assertEquals(1, card.open(7));
    }

    @Test
    public void wrongPasswordIsRefused() {
        IndustryICCardImpl at88 = reader("at88sc102", 196, "123456");
        at88.open(3);
        assertFalse(at88.write(WRONG, 0, DATA));
        assertNull(at88.read(WRONG, 0, 3));
        IndustryICCardImpl sle = reader("sle4442", 256, "123456");
        sle.open(14);
        assertFalse(sle.write(WRONG, 0, DATA));
        assertNull(sle.read(WRONG, 0, 3));
    }

    @Test
    public void writesAndReadsWithoutPassword() {
        IndustryICCardImpl at88 = reader("at88sc102", 196, null);
        at88.open(3);
        assertTrue(at88.write(null, 7, DATA));
        assertArrayEquals(DATA, at88.read(null, 7, 3));
        IndustryICCardImpl sle = reader("sle4442", 256, null);
        sle.open(14);
        assertTrue(sle.write(null, 7, DATA));
        assertArrayEquals(DATA, sle.read(null, 7, 3));
    }

    @Test
    public void readsAreClippedAt196And256() {
        IndustryICCardImpl at88 = reader("at88sc102", 200, "123456");
        at88.open(3);
        assertEquals(6, at88.read(PSW, 190, 10).length);
        IndustryICCardImpl sle = reader("sle4442", 256, null);
        sle.open(14);
        assertEquals(6, sle.read(null, 250, 10).length);
        assertNull(sle.read(null, 256, 1));
    }

    @Test
    public void changePasswordNeedsTheOldOneAndSwapsIt() {
        IndustryICCardImpl at88 = reader("at88sc102", 196, "123456");
        at88.open(3);
        assertFalse(at88.changePassword(WRONG, NEW_PSW));
        assertTrue(at88.changePassword(PSW, NEW_PSW));
        assertNull(at88.read(PSW, 0, 1));
        assertTrue(at88.write(NEW_PSW, 0, DATA));
        IndustryICCardImpl sle = reader("sle4442", 256, "123456");
        sle.open(14);
        assertTrue(sle.changePassword(PSW, NEW_PSW));
        assertFalse(sle.write(PSW, 0, DATA));
        assertTrue(sle.write(NEW_PSW, 0, DATA));
    }
}
