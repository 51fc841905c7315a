/*
 * Follows the rules link on the main screen through to a custom-tab launch. A fake browser package
 * is registered as answering the custom-tabs service action. Tapping the link must start a VIEW
 * intent for the rules page that is aimed at that package and carries a session extra.
 */
package com.dorvinex.moves.shared;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;

import com.dorvinex.moves.R;
import com.dorvinex.moves.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * With a browser that serves custom tabs, the rules page opens in a custom tab of that browser.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomTabsHelperTest {

    @Test
    public void rulesOpenInACustomTabOfTheBrowserThatOffersThem() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's startup work is run before the package manager is changed and the link is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ResolveInfo browser = new ResolveInfo();
        browser.serviceInfo = new ServiceInfo();
        browser.serviceInfo.packageName = "org.example.browser";
        browser.serviceInfo.name = "org.example.browser.TabsService";
        // From here the package manager reports this package for the custom-tabs connection
        // action, and the launched intent's package must come from that lookup.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), browser);

        home.findViewById(R.id.tvChessRules).performClick();

        Intent tab = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://moves.example/rules.htm"), tab.getData());
        assertEquals("org.example.browser", tab.getPackage());
        // The session extra marks the intent as a custom-tab launch and not a plain browser view.
        assertEquals(true, tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
