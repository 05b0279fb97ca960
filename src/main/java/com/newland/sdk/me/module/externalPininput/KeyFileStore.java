package com.newland.sdk.me.module.externalPininput;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The working-key records, keyed by master key index, in a JSON file in the app's files
 * directory, so that they outlast the instance that wrote them.
 */
public class KeyFileStore {
    static final String FILE_NAME = "ext_pinpad_keys.json";
    private static final Type MAP_TYPE = new TypeToken<TreeMap<String, KeyRecord>>() {
    }.getType();
    private static final Object LOCK = new Object();

    private final DeviceLogger logger = DeviceLoggerFactory.getLogger("KeyFileStore");
    private final File file;
    private final Gson gson = new Gson();

    public KeyFileStore(Context context) {
        this.file = new File(context.getFilesDir(), FILE_NAME);
    }

    /** All records; empty when there is no file or it cannot be read. */
    public Map<String, KeyRecord> readRecords() {
        synchronized (LOCK) {
            if (!file.isFile()) {
                return new TreeMap<>();
            }
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                Map<String, KeyRecord> records = gson.fromJson(in, MAP_TYPE);
                return records != null ? records : new TreeMap<String, KeyRecord>();
            } catch (IOException | JsonParseException e) {
                logger.error("[readRecords] " + file + ": " + e);
                return new TreeMap<>();
            }
        }
    }

    /** Replaces the stored records with {@code records}; false when the file cannot be written. */
    public boolean writeRecords(Map<String, KeyRecord> records) {
        synchronized (LOCK) {
            File dir = file.getParentFile();
            File tmp = new File(dir, FILE_NAME + ".tmp");
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                gson.toJson(new TreeMap<>(records), MAP_TYPE, out);
            } catch (IOException e) {
                logger.error("[writeRecords] " + tmp + ": " + e);
                return false;
            }
            return tmp.renameTo(file);
        }
    }
}
