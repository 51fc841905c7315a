/*
 * Finds a browser that offers custom tabs by asking the package manager for services that handle
 * the custom tabs connection action. It launches the URL in the first one found; when there is
 * none, the caller's fallback opens it, or nothing happens if the fallback is null.
 */
package com.dorvinex.moves.shared;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import java.util.List;

/**
 * Opens a URL in a custom tab when a browser on the device supports them, else hands it to the fallback.
 */
public class CustomTabsHelper {

    public interface OpenUriCallback {
        void openUri(Activity activity, Uri uri);
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, OpenUriCallback fallback) {
        Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services.isEmpty()) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
            return;
        }
        // This pins the passed intent to that package, so a caller that reuses the same
        // CustomTabsIntent keeps it pinned.
        customTabsIntent.intent.setPackage(services.get(0).serviceInfo.packageName);
        customTabsIntent.launchUrl(activity, uri);
    }
}
