/*
 * Stores typed values in one private SharedPreferences file named islamic_library, which the tests
 * open by the same name to read what the app saved; each put opens its own editor, so each call
 * writes a single key.
 */
package com.evmevik.islamiclibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small settings store over the app's SharedPreferences. Writes are applied in the background.
 */
final class DataStore {
    private final SharedPreferences prefs;

    DataStore(Context context) {
        prefs = context.getSharedPreferences("islamic_library", Context.MODE_PRIVATE);
    }

    float getFloat(String key, float fallback) {
        return prefs.getFloat(key, fallback);
    }

    void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
