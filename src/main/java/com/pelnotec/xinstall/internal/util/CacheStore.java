package com.pelnotec.xinstall.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values with an expiry, kept in the SharedPreferences of one name. Each value's expiry time is
 * stored under the value's key with EXPIRY_SUFFIX.
 */
public final class CacheStore {

    private static final String EXPIRY_SUFFIX = ".expires_at";

    private final SharedPreferences prefs;

    private CacheStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static CacheStore getInstance(Context context, String name) {
        return new CacheStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public void put(String key, String value, long seconds) {
        prefs.edit()
                .putString(key, value)
                .putLong(key + EXPIRY_SUFFIX, System.currentTimeMillis() + seconds * 1000)
                .apply();
    }

    /**
     * Returns null when the key is absent or its time has run out.
     */
    public String get(String key) {
        if (System.currentTimeMillis() >= prefs.getLong(key + EXPIRY_SUFFIX, 0)) return null;
        return prefs.getString(key, null);
    }
}
