/*
 * Declares put and get of BitmapDrawable values by string key; as shown, both methods throw on
 * every call.
 */
package com.dorvinex.common.util.cache;

import android.graphics.drawable.BitmapDrawable;

/*
 * Cache of drawables, looked up by key.
 */
public class DrawableCache {

    public DrawableCache() {

    }

    public void put(String key, BitmapDrawable d) {
        throw null;
    }

    public BitmapDrawable get(String key) {
        throw null;
    }
}
