/*
 * Wraps the private SharedPreferences file "panda_settings" with a getter and a setter per key.
 * Writes use apply, which updates the in-memory values at once and writes to disk in the
 * background, so a get right after a set already sees the new value.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings store of the app (SharedPreferences): the API token, whether the first-start confirm
 * dialog was shown, and the level records ("level&stars," entries concatenated).
 */
public class AppSettings {

    public SharedPreferences prefs;

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("panda_settings", Context.MODE_PRIVATE);
    }

    /**
     * The saved token, or null when none was saved.
     */
    public String getToken() {
        return prefs.getString("token", null);
    }

    public void setToken(String token) {
        prefs.edit().putString("token", token).apply();
    }

    public boolean isConfirmShown() {
        return prefs.getBoolean("confirm_shown", false);
    }

    public void setConfirmShown(boolean shown) {
        prefs.edit().putBoolean("confirm_shown", shown).apply();
    }

    /**
     * Never null; "" when nothing was saved.
     */
    public String getLevelRecords() {
        return prefs.getString("level_records", "");
    }

    /**
     * The string is stored exactly as given; building and parsing the entries is up to the
     * callers.
     */
    public void saveLevelRecords(String records) {
        prefs.edit().putString("level_records", records).apply();
    }
}
