/*
 * Wraps one private SharedPreferences file with typed reads and writes. Every write goes through
 * apply, which saves to disk in the background, yet a read right after it in the same process
 * already sees the new value. clear empties the whole file, not just this library's keys.
 */
package branotia;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's stored state (registration, key fragments, PIN and fingerprint flags), in one
 * private SharedPreferences file. Every key starts with "branotia_".
 */
public class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        // Every instance opens the same file name, so all stores in the process read and write the
        // same values.
        preferences = context.getSharedPreferences("branotia_prefs", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
