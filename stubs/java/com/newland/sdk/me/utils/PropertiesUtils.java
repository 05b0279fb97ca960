/* Stand-in for the device SDK's PropertiesUtils (the SDK can't be had here): reads the named
 * properties file. */
package com.newland.sdk.me.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {
    private final Properties properties = new Properties();

    private PropertiesUtils(File file) {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // a missing or unreadable file has no values
        }
    }

    /** name: the caller's name for the settings (not needed to find them); path: the file. */
    public static PropertiesUtils getInstance(String name, String path) {
        return new PropertiesUtils(new File(path));
    }

    public String getValue(String key) {
        return properties.getProperty(key);
    }
}
