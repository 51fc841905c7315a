/*
 * Bitmap helpers used in two steps. decodeScaledResource loads a resource subsampled by a power of
 * two so it stays at least the wanted size. createScaledBitmap then draws it into an exact size
 * that keeps the aspect ratio. Both size helpers compare source and destination aspect ratios to
 * pick the side that limits.
 */
package image.scaling.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes resources close to a wanted size and scales bitmaps to it.
 */
public class ImageUtil {

    /**
     * FIT scales the whole source inside the destination.
     */
    public enum ScalingLogic {
        FIT
    }

    /**
     * Decodes the resource with the largest power-of-two sample size that keeps it at least as
     * large as the destination. Returns null if the resource is not a bitmap.
     */
    public static Bitmap decodeScaledResource(Resources res, int resId, int dstWidth, int dstHeight,
                                              ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth,
                dstHeight);
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Returns the source scaled into dstWidth x dstHeight keeping the aspect ratio, so one side
     * may be smaller. A null source gives null.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight,
                                            ScalingLogic scalingLogic, boolean filter) {
        if (src == null) {
            return null;
        }
        Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
        Rect dstRect = calculateDstRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight);
        // Math.max keeps each side at least 1, since casting can truncate a very thin result to 0
        // and createBitmap rejects a zero size.
        Bitmap scaled = Bitmap.createBitmap(Math.max(1, dstRect.width()), Math.max(1, dstRect.height()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        canvas.drawBitmap(src, srcRect, dstRect, paint);
        return scaled;
    }

    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        float srcAspect = (float) srcWidth / (float) srcHeight;
        float dstAspect = (float) dstWidth / (float) dstHeight;
        // Example: 1000x800 into 200x200. The source aspect 1.25 beats 1.0, so ratio = 1000/200 =
        // 5, and the loop doubles 1, 2, 4 and stops before 8. That gives 4 and a 250x200 decode.
        int ratio = srcAspect > dstAspect ? srcWidth / dstWidth : srcHeight / dstHeight;
        int sampleSize = 1;
        while (sampleSize * 2 <= ratio) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        float srcAspect = (float) srcWidth / (float) srcHeight;
        float dstAspect = (float) dstWidth / (float) dstHeight;
        // Example: 400x200 into 100x100 gives 100x50, and 200x400 into 100x100 gives 50x100. The
        // rect always starts at the top-left corner.
        if (srcAspect > dstAspect) {
            return new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
        } else {
            return new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
        }
    }
}
