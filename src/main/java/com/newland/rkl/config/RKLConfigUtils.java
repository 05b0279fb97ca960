/*
 * Loads an RKLConfig from a JSON file through a lazily created singleton. The path is checked
 * first, then every line is read and joined, the text is logged, and the result is handed to Gson.
 * An empty or null path raises error 101. Any read or parse failure raises 102 with the cause
 * attached. The reader is closed whether parsing succeeds or fails.
 */
package com.newland.rkl.config;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.newland.rkl.exception.RKLException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class RKLConfigUtils {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private volatile static RKLConfigUtils instance;

    private RKLConfigUtils() {
    }

    public static RKLConfigUtils getInstance() {
        if (instance == null) {
            synchronized (RKLConfigUtils.class) {
                if (instance == null) {
                    instance = new RKLConfigUtils();
                }
            }
        }
        return instance;
    }


    public RKLConfig readConfig(String configPath) throws RKLException {

        BufferedReader reader = null;
        if (TextUtils.isEmpty(configPath)) {
            throw new RKLException(101, "Config path shall not be empty.");

        }
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(configPath)));
            String line;
            // readLine strips line breaks and lines are appended with no separator, which JSON
            // tolerates since whitespace between tokens is optional.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String json = sb.toString();
            Log.d("RKLConfigUtils", String.format("RKL config: %s", json));
            // Gson maps keys onto RKLConfig fields by name; an empty file yields null rather than
            // an exception.
            return new Gson().fromJson(json, RKLConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RKLException(102, "Failed to read config file.", e);

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
