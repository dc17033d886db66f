/*
 * Caches typefaces made from asset files in a static map keyed by asset path, so each font file is
 * read once per process and later calls get the same Typeface object.
 */
package com.elrotec.potoyahomecoming;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets, each asset only once.
 */
class FontLoader {
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Synchronized on the class, so two threads that miss at once cannot both create a Typeface
     * for one asset and overwrite each other's entry.
     */
    static synchronized Typeface load(String asset, Context context) {
        Typeface typeface = typefaces.get(asset);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), asset);
            typefaces.put(asset, typeface);
        }
        return typeface;
    }
}
