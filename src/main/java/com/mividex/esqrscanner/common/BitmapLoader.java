package com.mividex.esqrscanner.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads an image shipped beside the classes, once; null when it is missing.
 */
public final class BitmapLoader {
    private static final Map<String, Bitmap> cache = new HashMap<>();

    public static synchronized Bitmap load(String name) {
        if (!cache.containsKey(name)) {
            InputStream in = BitmapLoader.class.getClassLoader().getResourceAsStream(name);
            cache.put(name, in == null ? null : BitmapFactory.decodeStream(in));
        }
        return cache.get(name);
    }
}
