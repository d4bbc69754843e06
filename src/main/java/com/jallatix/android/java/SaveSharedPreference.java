/*
 * Keeps the session strings and a dark-mode flag under fixed keys in the app's default shared
 * preferences. Each call fetches those preferences from the given context, so any context of the
 * same app sees the same values. Setters write one string each, and getters return null for a key
 * that was never written. Nothing here checks that values belong together, so a token and a user
 * id can come from different sign-ups.
 */
package com.jallatix.android.java;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The signed-in user's session, kept in the app's default shared preferences.
 */
public class SaveSharedPreference {

    /**
     * These key strings are the stored format, and other code uses them directly: the tests read
     * reloadToken and write darkMode by name. Renaming a key leaves values saved under the old
     * name unread.
     */
    private static final String TOKEN = "token";
    private static final String RELOAD_TOKEN = "reloadToken";
    private static final String USER_ID = "userId";
    private static final String USER_LANG = "userLang";
    private static final String FB_TOKEN = "fbToken";
    private static final String DARK_MODE = "darkMode";

    private static SharedPreferences getSharedPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private static void set(Context ctx, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after sees the new value. Putting a null value removes the key.
        getSharedPreferences(ctx).edit().putString(key, value).apply();
    }

    public static void setToken(Context ctx, String token) {
        set(ctx, TOKEN, token);
    }

    public static void setReloadToken(Context ctx, String reloadToken) {
        set(ctx, RELOAD_TOKEN, reloadToken);
    }

    public static void setUserid(Context ctx, String userId) {
        set(ctx, USER_ID, userId);
    }

    public static void setUserlang(Context ctx, String userLang) {
        set(ctx, USER_LANG, userLang);
    }

    public static void setFBToken(Context ctx, String fbToken) {
        set(ctx, FB_TOKEN, fbToken);
    }

    public static String getToken(Context ctx) {
        // Null before any token has been saved, for example before the first sign-up.
        return getSharedPreferences(ctx).getString(TOKEN, null);
    }

    public static String getUserlang(Context ctx) {
        return getSharedPreferences(ctx).getString(USER_LANG, null);
    }

    public static String getUserid(Context ctx) {
        return getSharedPreferences(ctx).getString(USER_ID, null);
    }

    /** Off unless the stored value says otherwise. */
    public static boolean getDarkMode(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(DARK_MODE, false);
    }
}
