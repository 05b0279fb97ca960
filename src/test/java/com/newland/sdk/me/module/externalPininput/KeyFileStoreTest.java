/*
 * Shows that KeyFileStore keeps KeyRecords, keyed by key index, beyond the instance that wrote
 * them. Every step builds a new store on the same application, and a fresh application starts with
 * no records.
 */
package com.newland.sdk.me.module.externalPininput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KeyFileStoreTest {
    @Test
    public void recordsOutliveTheStoreThatWroteThem() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new KeyFileStore(context).readRecords().isEmpty());

        KeyRecord record = new KeyRecord();
        record.setKeyIndex("3");
        record.setPinKey("0011223344556677");
        record.setDataEncryptSm4Key("00112233445566778899AABBCCDDEEFF");
        // The existing map is read, changed and written back whole. Fields that were never set,
        // such as the track key, read back as null.
        Map<String, KeyRecord> map = new KeyFileStore(context).readRecords();
        map.put("3", record);
        assertTrue(new KeyFileStore(context).writeRecords(map));

        KeyRecord read = new KeyFileStore(context).readRecords().get("3");
        assertEquals("0011223344556677", read.getPinKey());
        assertEquals("00112233445566778899AABBCCDDEEFF", read.getDataEncryptSm4Key());
        assertNull(read.getTrackKey());
    }
}
