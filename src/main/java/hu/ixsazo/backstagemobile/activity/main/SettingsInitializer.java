/*
 * Seeds the app's shared preferences once from a properties file placed on the device.
 * checkForPresets skips all of this after the first run by checking a flag. loadPresets finds the
 * first readable backstage/backstage.properties file among several storage roots, loads it, and
 * then walks four preference-screen XML resources. For each text, file-picker or switch preference
 * whose key appears in the file, the value is copied into one editor, which is committed together
 * with the initialized flag.
 */
package hu.ixsazo.backstagemobile.activity.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.util.Log;

import hu.ixsazo.backstagemobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class SettingsInitializer {
    /**
     * Set by initializeSharedPreferences after a full pass; while it is true, the presets are
     * never read again through checkForPresets.
     */
    protected static final String KEY_INITIALIZED = "settings.initialized";

    public static void checkForPresets(SharedPreferences prefs, Context activity) {
        // Has already been initialized
        if (prefs.getBoolean(KEY_INITIALIZED, false)) {
            return;
        }

        // When no file is found or it fails to load, the flag stays unset, so the search repeats
        // on the next start.
        loadPresets(prefs, activity);
    }

    /**
     * Unlike checkForPresets, this ignores the initialized flag.
     */
    public static void loadPresets(SharedPreferences prefs, Context activity) {
        Log.d("backstage", "Loading presets from xml");
        File preferencesFile = findPreferencesFile(activity);

        if (preferencesFile == null) {
            Log.d("backstage", "No properties file found");
            return;
        }

        Log.d("backstage", "Found properties file " + preferencesFile.toString());
        Properties properties = loadToProperties(preferencesFile);
        if (properties == null) {
            return;
        }

        initializeSharedPreferences(prefs, properties, activity);
    }

    protected static void initializeSharedPreferences(SharedPreferences prefs, Properties properties, Context activity) {
        // Only keys declared in these screens are imported; any other properties in the file are
        // ignored.
        int[] resources = new int[] {
            R.xml.pref_barcode,
            R.xml.pref_network,
            R.xml.pref_nfc,
            R.xml.pref_main_menu,
        };

        Resources res = activity.getResources();
        SharedPreferences.Editor editor = prefs.edit();
        for (int id : resources) {
            XmlResourceParser parser = res.getXml(id);
            initializeSharedPreferencesFromXML(editor, properties, parser, activity);
            parser.close();
        }

        // The flag is written in the same editor as the imported values, and commit writes
        // synchronously, so the flag and the values are saved together.
        editor.putBoolean(KEY_INITIALIZED, true);
        editor.commit();
    }

    protected static void initializeSharedPreferencesFromXML(SharedPreferences.Editor editor, Properties properties, XmlResourceParser parser, Context activity) {
        try {
            int eventType;
            // The first call to next moves past the document start before the loop inspects event
            // types.
            parser.next();
            eventType = parser.getEventType();

            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    String tag = parser.getName();

                    switch (tag) {
                        case "EditTextPreference":
                        case "com.github.angads25.filepicker.view.FilePickerPreference":
                            // android:key may be a literal or a resource reference; parseReference
                            // turns it into the actual key string.
                            String key = parseReference(parser.getAttributeValue("http://schemas.android.com/apk/res/android", "key"), activity);
                            if (key != null) {
                                String value = properties.getProperty(key);
                                if (value != null) {
                                    Log.d("backstage", "Setting property " + key + "=" + value);
                                    editor.putString(key, value);
                                }
                            }
                            break;
                        case "SwitchPreference":
                            String boolKey = parseReference(parser.getAttributeValue("http://schemas.android.com/apk/res/android", "key"), activity);
                            if (boolKey != null) {
                                String value = properties.getProperty(boolKey);
                                if (value != null) {
                                    Log.d("backstage", "Setting property " + boolKey + "=" + value);
                                    // Only the exact text 1 turns a switch on; true, yes or any
                                    // other value stores false.
                                    editor.putBoolean(boolKey, value.equals("1"));
                                }
                            }
                            break;
                    }
                }

                eventType = parser.next();
            }
        }
        catch (Exception e) {
            // A parse error stops reading this resource only; values already put into the editor
            // are still committed along with the rest.
            Log.d("backstage", "Error during parsing xml", e);
        }
    }

    protected static String parseReference(String key, Context activity) {
        if (key == null) {
            return key;
        }

        if (!key.substring(0, 1).equals("@")) {
            return key;
        }

        int id = Integer.parseInt(key.substring(1));

        return activity.getResources().getString(id);
    }

    /**
     * Returns null on any read error, which loadPresets treats as having no presets.
     */
    protected static Properties loadToProperties(File file) {
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(file)) {
            properties.load(input);
        }
        catch (Exception e) {
            Log.d("backstage", "Error loading properties file", e);
            return null;
        }

        return properties;
    }

    /**
     * Candidates are tried in order: primary external storage, the app's private files directory,
     * then EXTERNAL_STORAGE and each colon-separated SECONDARY_STORAGE entry. The first readable
     * file wins, and null means none was found.
     */
    protected static File findPreferencesFile(Context activity) {
        ArrayList<File> possibilities = new ArrayList<>();
        possibilities.add(Environment.getExternalStorageDirectory());
        possibilities.add(activity.getFilesDir());
        String external = System.getenv("EXTERNAL_STORAGE");
        if (external != null) {
            possibilities.add(new File(external));
        }

        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(":")) {
                possibilities.add(new File(path));
            }
        }

        for (File path : possibilities) {
            // For example, a root of /sdcard gives /sdcard/backstage/backstage.properties.
            File f = new File( path.toString() + "/backstage/backstage.properties");

            Log.d("backstage", "Checking path: " + f.toString());
            if (f.exists() && f.canRead()) {
                return f;
            }
        }

        return null;
    }
}
