/*
 * Resizes bitmaps to fit a bound.
 */
package app.image.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    /**
     * Scales src so that its longer side is maxSize, keeping the aspect ratio. filter is passed to
     * Bitmap.createScaledBitmap.
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxSize, boolean filter) {
        // Example: 400x200 with maxSize 100 gives ratio 2 and so 100x50; 200x400 gives ratio 0.5
        // and so 50x100; a square takes the else branch to 100x100. Math.max keeps very thin
        // images at least 1 pixel across, and smaller sources are scaled up.
        int width = src.getWidth();
        int height = src.getHeight();
        float ratio = (float) width / (float) height;
        if (ratio > 1) {
            width = maxSize;
            height = Math.max(1, Math.round(maxSize / ratio));
        } else {
            height = maxSize;
            width = Math.max(1, Math.round(maxSize * ratio));
        }
        return Bitmap.createScaledBitmap(src, width, height, filter);
    }
}
