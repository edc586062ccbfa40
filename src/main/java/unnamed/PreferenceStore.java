/*
 * Lazily created singleton that reads and writes private SharedPreferences files named by the
 * caller, one value per call. Writes go through apply, which updates the in-memory values at once
 * and saves to disk in the background, so a read right after a write sees the new value. Every
 * method catches and prints exceptions, and the readers then fall back to false or an empty
 * string.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private static PreferenceStore instance;

    public static PreferenceStore getInstance() {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore();
                }
            }
        }

        return instance;
    }

    public void clearPreferences(Context context, String fileName) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Clearing removes every key in the named file only; other preference files are not
            // touched.
            editor.clear();
            editor.apply();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void saveString(Context context, String fileName, String key, String value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void saveBoolean(Context context, String fileName, String key, boolean value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public boolean getBoolean(Context context, String fileName, String key) {
        boolean value = false;
        try {
            SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            // Returns false both when the key is missing and when reading fails, so callers cannot
            // tell an absent flag from a stored false.
            value = prefs.getBoolean(key, false);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return value;
    }

    public String getString(Context context, String fileName, String key) {
        String value = "";
        try {
            SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            // An empty result means the key is absent, was stored as empty, or could not be read;
            // a key holding a non-string value makes getString throw ClassCastException, which is
            // caught and also yields an empty string.
            value = prefs.getString(key, "");
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return value;
    }
}
