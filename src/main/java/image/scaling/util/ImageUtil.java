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
     * FIT scales the whole source inside the destination; CROP fills the destination and cuts off
     * what sticks out.
     */
    public enum ScalingLogic {
        CROP, FIT
    }

    /**
     * Decodes the resource with the largest power-of-two sample size that keeps it at least as
     * large as the destination (for the given logic). Returns null if the resource is not a
     * bitmap.
     */
    public static Bitmap decodeScaledResource(Resources res, int resId, int dstWidth, int dstHeight,
                                              ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth,
                dstHeight, scalingLogic);
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Returns a bitmap of dstWidth x dstHeight (FIT keeps the aspect ratio, so one side may be
     * smaller). A null source gives null.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight,
                                            ScalingLogic scalingLogic, boolean filter) {
        if (src == null) {
            return null;
        }
        Rect srcRect = calculateSrcRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight,
                scalingLogic);
        Rect dstRect = calculateDstRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight,
                scalingLogic);
        Bitmap scaled = Bitmap.createBitmap(Math.max(1, dstRect.width()), Math.max(1, dstRect.height()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        canvas.drawBitmap(src, srcRect, dstRect, paint);
        return scaled;
    }

    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                           ScalingLogic scalingLogic) {
        int sampleSize = 1;
        if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
            return sampleSize;
        }
        float srcAspect = (float) srcWidth / (float) srcHeight;
        float dstAspect = (float) dstWidth / (float) dstHeight;
        boolean byWidth = (scalingLogic == ScalingLogic.FIT) == (srcAspect > dstAspect);
        int ratio = byWidth ? srcWidth / dstWidth : srcHeight / dstHeight;
        while (sampleSize * 2 <= ratio) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                         ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.CROP) {
            float srcAspect = (float) srcWidth / (float) srcHeight;
            float dstAspect = (float) dstWidth / (float) dstHeight;
            if (srcAspect > dstAspect) {
                int srcRectWidth = (int) (srcHeight * dstAspect);
                int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                int srcRectHeight = (int) (srcWidth / dstAspect);
                int srcRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
            }
        }
        return new Rect(0, 0, srcWidth, srcHeight);
    }

    private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                         ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.FIT) {
            float srcAspect = (float) srcWidth / (float) srcHeight;
            float dstAspect = (float) dstWidth / (float) dstHeight;
            if (srcAspect > dstAspect) {
                return new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
            } else {
                return new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
            }
        }
        return new Rect(0, 0, dstWidth, dstHeight);
    }
}
