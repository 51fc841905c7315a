/*
 * A process-wide cache that keeps one Typeface per asset path, so repeated requests for the same
 * font do not load it again. All lookups and inserts happen while holding the map's lock, so
 * concurrent callers load a given path at most once.
 */
package com.dorvinex.common.views;

import app.core.R;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;


import java.util.Hashtable;

public class TypefaceCache {

    private static final Hashtable<String, Typeface> typefaces = new Hashtable<>();

    public static Typeface loadTypeface(Context context, String assetPath) {
        synchronized (typefaces) {
            if (!typefaces.containsKey(assetPath)) {
                try {
                    Typeface typeface;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        String filePath = assetPath;
                        // Any path that contains "chesscases", in any letter case, is served from
                        // the bundled font resource instead of from assets.
                        if (filePath.toLowerCase().contains("chesscases")) {
                            typeface = ResourcesCompat.getFont(context, R.font.chesscases);
                        } else {
                            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                        }
                    } else {
                        typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                    }

                    typefaces.put(assetPath, typeface);
                } catch (Exception e) {
                    // Failures are logged and return null without caching anything, so a later
                    // call tries to load the path again. A null path is not caught here, because
                    // Hashtable rejects null keys.
                    Log.e("Typefaces", "Could not get typeface '" + assetPath + "' because " + e.getMessage());
                    return null;
                }
            }

            return typefaces.get(assetPath);
        }
    }

}
