/*
 * Checks and requests the WRITE_EXTERNAL_STORAGE runtime permission; the request's outcome comes
 * back through the activity's onRequestPermissionsResult with the same request code.
 */
package com.dorvinex.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class PermissionUtil {
    public static boolean hasStoragePermission(Context ctx) {
        return (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestStoragePermission(AppCompatActivity activity, int code) {
        activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                code);
    }
}
