/*
 * Wraps one private SharedPreferences file opened in the constructor. Each getter returns the
 * caller's default when the key is absent, and each setter stores one value with apply.
 */
package il.co.altenia.ernmobileapp.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's values in one private preferences file, "ErnPreferences".
 */
public class SharedPreferencesHelper {

    private static final String PREFERENCES_NAME = "ErnPreferences";

    private SharedPreferences sharedPreferences;

    public SharedPreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getString already sees the new value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
