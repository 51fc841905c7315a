/*
 * Shows a flag image at the start of a TextView. The image is looked up as a drawable resource
 * named after the lowercased federation value. Earlier compound drawables are always cleared
 * first. A lookup that fails while loading the drawable is reported to Crashlytics instead of
 * being thrown.
 */
package com.dorvinex.common.ui.shareboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FlagDrawables {
    public static void drawFlag(TextView textView, String fedValue, Context context, boolean suppress) {
        // This runs before any check, so an empty value, suppression or a null context leaves the
        // view with no flag from an earlier call.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (!TextUtils.isEmpty(fedValue) && !suppress && context != null) {
            // getIdentifier yields 0 when no drawable has that name, and then nothing is drawn.
            int res = context.getResources().getIdentifier(fedValue.toLowerCase(), "drawable", context.getPackageName());
            if (res != 0) {
                try {
                    Drawable drawable = context.getResources().getDrawable(res);

                    final int left = 0;
                    final int top = 0;
                    final int right = 0;
                    final int bottom = textView.getMeasuredHeight();

                    drawable.setBounds(left, top, right, bottom);
                    textView.setCompoundDrawablePadding(4);
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } catch (Resources.NotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(new ParentShareBoardActivity.FedNotFoundException("Resource not found for fed: " + fedValue));
                }
            }
        }
    }
}
