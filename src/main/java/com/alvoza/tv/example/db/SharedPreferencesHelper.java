/*
 * Stores and reads single values in the private "app_config" preferences file. The typed getter or
 * setter is chosen from the runtime class of the default or of the value: Integer, Boolean, Long
 * and Float each get their own branch, and anything else is handled as a String.
 */
package com.alvoza.tv.example.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvoza.tv.example.AppApplication;

/**
 * Reads and writes the app's preferences; the type of a value follows its default / value.
 */
public class SharedPreferencesHelper {
    private static final String FILE_NAME = "app_config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Uses the application context, so it can be called where no Context is at hand.
     */
    public static <T> T get(String key, T defValue) {
        return get(AppApplication.getContext(), key, defValue);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T defValue) {
        SharedPreferences sp = prefs(context);
        Object value;
        // The branch follows the default, not what is stored: reading a key saved as an int with a
        // String default makes SharedPreferences throw ClassCastException. A null default reaches
        // getString and yields null when the key is absent.
        if (defValue instanceof Integer) {
            value = sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Long) {
            value = sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            value = sp.getFloat(key, (Float) defValue);
        } else {
            value = sp.getString(key, (String) defValue);
        }
        // Unchecked, so T is only as right as the default's type; for example, get("k", 0) returns
        // an Integer.
        return (T) value;
    }

    /** Writes the value at once; false when the preferences could not be written. */
    public static boolean put(String key, Object value) {
        SharedPreferences.Editor editor = prefs(AppApplication.getContext()).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A value that is neither a String nor one of the four boxed types, such as a Double,
            // fails this cast with ClassCastException.
            editor.putString(key, (String) value);
        }
        // commit writes synchronously on the calling thread and reports whether the write
        // succeeded.
        return editor.commit();
    }
}
