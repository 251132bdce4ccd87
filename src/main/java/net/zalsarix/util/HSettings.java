/*
 * Static access to the app's default SharedPreferences, fetched from App.getAppContext() on every
 * call. Each typed put logs, ignores a null key and writes through an editor with apply(). When
 * touchLastModified is true, it also records the current time under settings_last_modified in a
 * second apply(). put(Object) dispatches to these by runtime type, lastModified() reads the
 * timestamp, remove() always refreshes it, and the getters pass the caller's default straight to
 * SharedPreferences.
 */
package net.zalsarix.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

import net.zalsarix.awo.App;

public class HSettings {

    private static final String TAG = "HSettings";


    /**
     * Key of the epoch-millisecond timestamp written by putLastModified; 0 or absent means it was
     * never set.
     */
    private static final String KEY_SETTINGS_LAST_MODIFIED = "settings_last_modified";

    public static SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }


    public static void putString(String key, String value) {
        putString(key, value, false);
    }
    public static void putString(String key, String value, boolean touchLastModified) {
        // Logging happens before the null-key check, so the value is logged even when nothing is
        // stored.
        Log.v(TAG, "putString, " + key + ": " + value);
        if(key == null) {
            return;
        }
        SharedPreferences.Editor prefs = getSettings().edit();
        prefs.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following get already sees the new value.
        prefs.apply();
        // The timestamp goes in a separate edit, so registered listeners are notified first for
        // key and then for settings_last_modified.
        if(touchLastModified) {
            putLastModified();
        }
    }
    public static void putStringSet(String key, Set<String> value) {
        putStringSet(key, value, false);
    }
    public static void putStringSet(String key, Set<String> value, boolean touchLastModified) {
        Log.v(TAG, "putStringSet, " + key + ": " + value);
        if(key == null) {
            return;
        }
        SharedPreferences.Editor prefs = getSettings().edit();
        prefs.putStringSet(key, value);
        prefs.apply();
        if(touchLastModified) {
            putLastModified();
        }
    }
    public static void putInt(String key, int value) {
        putInt(key, value, false);
    }
    public static void putInt(String key, int value, boolean touchLastModified) {
        Log.v(TAG, "putInt, " + key + ": " + value);
        if(key == null) {
            return;
        }
        SharedPreferences.Editor prefs = getSettings().edit();
        prefs.putInt(key, value);
        prefs.apply();
        if(touchLastModified) {
            putLastModified();
        }
    }
    public static void putLong(String key, long value) {
        putLong(key, value, false);
    }
    public static void putLong(String key, long value, boolean touchLastModified) {
        Log.v(TAG, "putLong, " + key + ": " + value);
        if(key == null) {
            return;
        }
        SharedPreferences.Editor prefs = getSettings().edit();
        prefs.putLong(key, value);
        prefs.apply();
        if(touchLastModified) {
            putLastModified();
        }
    }
    public static void putBoolean(String key, boolean value) {
        putBoolean(key, value, false);
    }
    public static void putBoolean(String key, boolean value, boolean touchLastModified) {
        Log.v(TAG, "putBoolean, " + key + ": " + value);
        if(key == null) {
            return;
        }
        SharedPreferences.Editor prefs = getSettings().edit();
        prefs.putBoolean(key, value);
        prefs.apply();
        if(touchLastModified) {
            putLastModified();
        }
    }


    public static void put(String key, Object val) {
        put(key, val, false);
    }
    /**
     * Long is tested before Integer and neither matches the other, so a Long always reaches
     * putLong and an Integer putInt. Float, Set and other types are only logged and not stored;
     * sets need putStringSet directly.
     */
    public static void put(String key, Object val, boolean touchLastModified) {
        if(val instanceof String) {
            putString(key, (String) val, touchLastModified);

        } else if(val instanceof Long) {
            putLong(key, (Long) val, touchLastModified);

        } else if(val instanceof Integer) {
            putInt(key, (Integer) val, touchLastModified);

        } else if(val instanceof Boolean) {
            putBoolean(key, (Boolean) val, touchLastModified);

        } else if(val == null) {
            Log.w(TAG, "put: key: " + key + "=null, cancel");

        } else {
            Log.w(TAG, "put: key: " + key + "=" + val + ", unsupported type!, cancel");
        }

    }


    public static int getInt(String key, int defVal) {
        SharedPreferences prefs = getSettings();
        return prefs.getInt(key, defVal);
    }

    public static long getLong(String key, long defVal) {
        SharedPreferences prefs = getSettings();
        return prefs.getLong(key, defVal);
    }

    public static String getString(String key, String defVal) {
        SharedPreferences prefs = getSettings();
        return prefs.getString(key, defVal);
    }

    public static Set<String> getStringSet(String key, Set<String> defVal) {
        SharedPreferences prefs = getSettings();
        return prefs.getStringSet(key, defVal);
    }

    public static boolean getBoolean(String key, boolean defVal) {
        SharedPreferences prefs = getSettings();
        return prefs.getBoolean(key, defVal);
    }



    /**
     * Scans every entry of getAll for an exact key match, so the cost grows with the number of
     * stored settings. It returns the value with its stored type, or null when the key is absent.
     */
    public static Object get(String key) {
        Log.v(TAG, "get: " + key + " (by search)");
        Map<String, ?> all = getAll(false);
        for (Map.Entry<String,?> entry : all.entrySet()) {
            if(entry.getKey().equals(key)) {
                return entry.getValue();
            }

        }
        return null;
    }


    /**
     * Returns the map from SharedPreferences.getAll as is; useLogging only adds one verbose line
     * per entry.
     */
    public static Map<String, ?> getAll(boolean useLogging) {
        SharedPreferences prefs = getSettings();
        Map<String,?> keys = prefs.getAll();

        if(useLogging) {
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                Log.v(TAG, "getAll, " + entry.getKey() + ": " + entry.getValue());
            }
        }
        return keys;
    }



    /**
     * A stored 0 counts as unset. The first call writes the current time and returns it, and later
     * calls return that same value until a write touches it again.
     */
    public static long lastModified() {
        long val = getLong(KEY_SETTINGS_LAST_MODIFIED, 0);
        if(val == 0) {
            val = putLastModified();
        }
        return val;
    }

    public static long putLastModified() {
        Log.v(TAG, "putLastModified");
        // Milliseconds since the epoch; the boxed Long unboxes on return.
        Long ms = System.currentTimeMillis();
        SharedPreferences.Editor prefs = getSettings().edit();
        prefs.putLong(KEY_SETTINGS_LAST_MODIFIED, ms);
        prefs.apply();
        return ms;
    }



    /**
     * SharedPreferences keeps registered listeners only weakly, so the caller must hold its own
     * reference for callbacks to keep arriving.
     */
    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        Log.v(TAG, "registerOnSharedPreferenceChangeListener: " + listener);
        getSettings().registerOnSharedPreferenceChangeListener(listener);
    }
    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        Log.v(TAG, "unregisterOnSharedPreferenceChangeListener: " + listener);
        getSettings().unregisterOnSharedPreferenceChangeListener(listener);
    }


    /**
     * Unlike the put methods, removal always updates the last-modified timestamp, in a second
     * apply after the removal.
     */
    public static void remove(String key) {
        Log.v(TAG, "remove: " + key);
        SharedPreferences.Editor prefs = getSettings().edit();
        prefs.remove(key);
        prefs.apply();

        // refresh last_modified for settings
        putLastModified();
    }

}
