/*
 * Stores the remembered login and arbitrary long values in one private preferences file. Each
 * getInstance binds a new wrapper to the application, so it only works after the application
 * object exists. All wrappers read and write the same file, so a value saved through one is seen
 * by the next.
 */
package com.zalrerel.xinke.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrerel.xinke.app.TjtApplication;

/**
 * 运行中应用的SharedPreferences
 */

public class PreferenceUtil {
    private static final String PREFERENCE_NAME = "xinke";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    private final SharedPreferences preferences;

    private PreferenceUtil(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Bound to the running application each time; the preferences object itself is cached by it.
     */
    public static PreferenceUtil getInstance() {
        return new PreferenceUtil(TjtApplication.getInstance());
    }

    public void saveLoginInfo(String username, String password) {
        // Both keys go through one editor, so they are applied together. apply returns at once and
        // writes to disk in the background, while reads in this process see the new values
        // straight away.
        preferences.edit().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).apply();
    }

    public String getUsername() {
        // An unsaved name reads back as an empty string, and so does an unsaved password below.
        return preferences.getString(KEY_USERNAME, "");
    }

    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, "");
    }

    public void put(String key, long value) {
        // The key shares the file with username and password. Storing a long under either of those
        // keys would make its getter throw ClassCastException.
        preferences.edit().putLong(key, value).apply();
    }
}
