/*
 * Drives MainActivity, which holds GameChooserFragment, through toolbar menu items and buttons,
 * then checks the Intent it starts, the fragment shown in content_frame or the dialog it opens.
 * Started activities are only recorded by Robolectric, so tests that follow one further build it
 * themselves from the recorded Intent. State that outlives a test is reset in setUp before any
 * screen is built: the database contents, the language preference and the billing statics. Data
 * that home reads when it is created is seeded first: stats results, installed packages and update
 * records. The app list is fetched from a local stub server whose address reaches EventFragment
 * through a system property.
 */
package com.dorvinex.moves.home;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvinex.common.ui.ColorPreference;
import com.dorvinex.common.ui.SqHighlightPreference;
import com.dorvinex.common.ui.ourapps.EventFragment;
import com.dorvinex.common.ui.ourapps.OurChessAppsActivity;
import com.dorvinex.moves.R;
import com.dorvinex.moves.engine.EngineGameController;
import com.dorvinex.moves.language.LanguageActivity;
import com.dorvinex.moves.pojo.EnginePlayer;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.pojo.UserPlayer;
import com.dorvinex.moves.prefs.StatsUpdater;
import com.dorvinex.moves.ui.AccessibilityHelpFragment;
import com.dorvinex.moves.ui.MainActivity;
import com.dorvinex.moves.ui.SettingsActivity;
import com.dorvinex.moves.ui.StatsHomeFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import app.billing.BillingHelper;
import app.billing.IabHelper;

import stubs.ourapps.AppListStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen (MainActivity with GameChooserFragment): each menu item and button does its job.
 */
@RunWith(RobolectricTestRunner.class)
public class GameChooserFragmentTest {

    /**
     * The application context, used for preferences, strings, system services and the package
     * manager.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears data, such as update records, that an earlier test wrote, so each test's home
        // screen sees only what it seeds itself.
        FirebaseDatabase.clearAll();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_language", "English").commit();
        resetBilling();
    }

    /** Billing keeps its state in statics; each test starts unpaid, with a new helper. */
    static void resetBilling() throws Exception {
        IabHelper.setPaid(false);
        BillingHelper.purchased = false;
        // The private static instance field is set to null by reflection, so the next use builds a
        // new helper and does not reuse one from an earlier test.
        Field instance = BillingHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so fragment transactions and posted work are
        // done before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity home() {
        // setup() takes the activity through create, start and resume, and the idle runs what
        // those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static Menu menu(MainActivity activity) {
        // Menu items are looked up on the toolbar view's menu.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu();
    }

    private static void select(MainActivity activity, int itemId) {
        // Invokes the item as if the user chose it, with no flags, then lets its work finish.
        menu(activity).performIdentifierAction(itemId, 0);
        idle();
    }

    @Test
    public void settingsShowsTheBoardAndAppPreferencesAndReopensTheLanguagePicker() {
        MainActivity home = home();
        select(home, R.id.action_settings);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The recorded Intent is handed to a SettingsActivity built here, so that screen uses the
        // same extras home sent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        // The settings screen is a framework PreferenceFragment in android.R.id.content, so it is
        // found through getFragmentManager, not the support manager.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[]{"key_coordinates", "key_board_sounds", "key_piece", "key_show_legal_moves",
                "key_auto_resize_board", "key_rotate_top_board", "key_dark_theme"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        assertTrue(fragment.findPreference("key_color") instanceof ColorPreference);
        assertTrue(fragment.findPreference("key_sq_highlight") instanceof SqHighlightPreference);
        // no screen reader: the accessibility category is hidden
        assertNull(fragment.findPreference("key_acc_double_tap_not_working"));

        // a tick is saved where the board screens read it
        ((CheckBoxPreference) fragment.findPreference("key_coordinates")).setChecked(true);
        // The tick must be written to the default shared preferences at once, with no other save
        // step.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_coordinates", false));

        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference language = fragment.findPreference("key_select_language");
        // Preferences are clicked through their row in the ListView. The loop finds the row whose
        // adapter item is the language preference and clicks it by position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == language) {
                list.performItemClick(null, i, i);
            }
        }
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), picker.getComponent().getClassName());
        // The picker gets the f_s extra set to true.
        assertTrue(picker.getBooleanExtra("f_s", false));
    }

    @Test
    public void statsShowsTheEngineGamesAsStatsUpdaterRecordsThem() {
        EngineGameController engine = new EngineGameController(null);
        // With active set, recordResult counts these as engine games.
        engine.active = true;
        // Results 1, 1, -1 and 0 from the user's side make two wins, one loss and one draw. The
        // difficulties differ, yet the engine tab sums them to a total of 4.
        StatsUpdater.recordResult(1, engine, engineGame(2), context);
        StatsUpdater.recordResult(1, engine, engineGame(2), context);
        StatsUpdater.recordResult(-1, engine, engineGame(5), context);
        StatsUpdater.recordResult(0, engine, engineGame(9), context);

        MainActivity home = home();
        select(home, R.id.action_stats);
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof StatsHomeFragment);
        ViewPager pager = shown.getView().findViewById(R.id.viewpager_stats);
        assertEquals(0, pager.getCurrentItem());
        TabLayout tabs = shown.getView().findViewById(R.id.stats_tabs);
        assertEquals(context.getString(R.string.engine), tabs.getTabAt(0).getText().toString());
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the fragment on
        // page 0, here the engine tab.
        View engineTab = shown.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_stats + ":0").getView();
        assertEquals("4", text(engineTab, R.id.total_text));
        assertEquals("2", text(engineTab, R.id.won_text));
        assertEquals("1", text(engineTab, R.id.drew_text));
        assertEquals("1", text(engineTab, R.id.lost_text));
        // Two wins out of four games is 0.5, written with the default locale's percent format, for
        // example "50%".
        assertEquals(NumberFormat.getPercentInstance().format(0.5), text(engineTab, R.id.win_percent_text));
    }

    private static GamePlay engineGame(int level) {
        // The user plays White against an engine of the given difficulty, in user-versus-engine
        // mode.
        GamePlay gamePlay = new GamePlay();
        gamePlay.mode = GamePlay.MODE_USER_VS_ENGINE;
        gamePlay.white = new UserPlayer();
        EnginePlayer engine = new EnginePlayer();
        engine.difficulty = level;
        gamePlay.black = engine;
        gamePlay.isUserWhite = true;
        return gamePlay;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        MainActivity home = home();
        select(home, R.id.action_about);
        // The about box is the most recent dialog shown; its message holds the app name and
        // version.
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        TextView message = about.findViewById(android.R.id.message);
        assertEquals("Moves 1.0", message.getText().toString());
    }

    @Test
    public void accessibilityHelpIsOfferedWithAScreenReaderAndShowsTheHelpPage() {
        MainActivity plain = home();
        // Without a screen reader, the help item is hidden from the menu.
        assertFalse(menu(plain).findItem(R.id.action_acc_help).isVisible());

        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both flags are set before the second home screen is built, and that screen then shows
        // the help item.
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        MainActivity home = home();
        assertTrue(menu(home).findItem(R.id.action_acc_help).isVisible());
        select(home, R.id.action_acc_help);
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof AccessibilityHelpFragment);
        assertTrue(shown.isVisible());
        assertNotNull(findText(shown.getView(), context.getString(R.string.acc_help_title)));
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // the plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Depth-first search that returns the first exact match in view order, or null when no
        // view in the tree shows the text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void ourAppsLoadsTheAppListAndOffersOpenOrStore() throws Exception {
        // Port 0 picks a free port. The property points EventFragment's config root at this server
        // and is cleared in finally, so later tests do not use it.
        AppListStubServer server = AppListStubServer.start(0);
        System.setProperty(EventFragment.CONFIG_ROOT_PROPERTY, server.getConfigRootUrl());
        try {
            // Installed before the list loads, so the first app appears as installed and the
            // second does not.
            installPackage("com.dorvinex.analysis");
            MainActivity home = home();
            select(home, R.id.action_our_apps);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(OurChessAppsActivity.class.getName(), intent.getComponent().getClassName());

            OurChessAppsActivity apps = Robolectric.buildActivity(OurChessAppsActivity.class, intent).setup().get();
            RecyclerView list = apps.findViewById(R.id.recyclerViewID);
            // Polls for up to about 5 seconds, running the main looper each time, until the loaded
            // list sets the adapter.
            for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
                Thread.sleep(10);
                idle();
            }
            // The app list must be requested exactly once.
            assertEquals(1, server.getListRequests());
            assertEquals(2, list.getAdapter().getItemCount());
            // Forces a measure and layout pass at a phone-sized area so the RecyclerView creates
            // its rows as child views.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);

            View installed = list.getChildAt(0);
            assertEquals("Chess Analysis", text(installed, R.id.appTitle));
            assertEquals(View.VISIBLE, installed.findViewById(R.id.openAppButton).getVisibility());
            installed.findViewById(R.id.openAppButton).performClick();
            Intent open = shadowOf(apps).getNextStartedActivity();
            // For an installed app, the open button launches that app's main activity by explicit
            // component.
            assertEquals("com.dorvinex.analysis", open.getComponent().getPackageName());
            assertEquals("com.dorvinex.analysis.ui.MainActivity", open.getComponent().getClassName());

            View notInstalled = list.getChildAt(1);
            assertEquals("Chess Puzzles", text(notInstalled, R.id.appTitle));
            assertEquals(View.VISIBLE, notInstalled.findViewById(R.id.downloadButton).getVisibility());
            notInstalled.findViewById(R.id.downloadButton).performClick();
            Intent store = shadowOf(apps).getNextStartedActivity();
            // For an app that is not installed, the button opens its store page through a market:
            // URI.
            assertEquals(Uri.parse("market://details?id=com.dorvinex.puzzles"), store.getData());
        } finally {
            System.clearProperty(EventFragment.CONFIG_ROOT_PROPERTY);
            server.stop();
        }
    }

    private void installPackage(String packageName) {
        // A PackageInfo with only a package name makes the shadow package manager report that
        // package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void chessRulesOpenTheRulesPageInTheBrowserWhenNoCustomTabIsAvailable() {
        MainActivity home = home();
        home.findViewById(R.id.tvChessRules).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://moves.example/rules.htm"), intent.getData());
        // The rules page must open as a plain ACTION_VIEW with no package set, so any browser can
        // handle it.
        assertNull(intent.getPackage());
    }

    @Test
    public void squareOffButtonOpensTheStorePageThenTheInstalledApp() {
        MainActivity home = home();
        Button button = home.findViewById(R.id.playsqfbtn);
        assertEquals(context.getString(R.string.download_squareoff), button.getText().toString());
        button.performClick();
        // Before the app is installed, the button opens its store page.
        assertEquals(Uri.parse("market://details?id=com.squareoff.chess"), shadowOf(home).getNextStartedActivity().getData());

        installPackage("com.squareoff.chess");
        button.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        // After the install, the same button launches the installed app's splash screen by
        // explicit component.
        assertEquals(new ComponentName("com.squareoff.chess", "com.dorvinex.chessapp.ui.SplashActivity"), open.getComponent());
        assertEquals(context.getString(R.string.play_on_squareoff),
                ((Button) home().findViewById(R.id.playsqfbtn)).getText().toString());
    }

    @Test
    public void updateCheckShowsAForcedUpdateDialogWhoseButtonOpensTheStorePage() {
        Map<String, Object> update = new HashMap<>();
        update.put("versionint", 95);
        update.put("version", "1.1");
        update.put("msg", "A new version is out");
        update.put("force", 1);
        // Written before home is built, under config/versionandroid/app, which home reads to
        // decide whether to show the update dialog.
        FirebaseDatabase.getInstance().getReference().child("config").child("versionandroid").child("app").setValue(update);

        MainActivity home = home();
        Fragment chooser = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        DialogFragment dialog = (DialogFragment) chooser.getChildFragmentManager().findFragmentByTag("updatedilog");
        assertNotNull(dialog);
        // force 1 makes the dialog impossible to dismiss and hides its negative button.
        assertFalse(dialog.isCancelable());
        // The root view of the positive button covers the whole dialog, so the message and the
        // other button are found from it.
        View content = dialog.getDialog().findViewById(R.id.possitivebtn).getRootView();
        assertEquals("A new version is out", text(content, R.id.message));
        assertEquals(View.GONE, content.findViewById(R.id.negativebtn).getVisibility());
        content.findViewById(R.id.possitivebtn).performClick();
        idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        // The positive button opens this app's own store page, built from its package name.
        assertEquals(Uri.parse("market://details?id=" + context.getPackageName()), store.getData());
    }

    @Test
    public void anUpdateThatIsNotForcedCanBeDismissed() {
        Map<String, Object> update = new HashMap<>();
        update.put("versionint", 94);
        update.put("msg", "Optional update");
        update.put("force", 0);
        FirebaseDatabase.getInstance().getReference().child("config").child("versionandroid").child("app").setValue(update);

        Fragment chooser = home().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        DialogFragment dialog = (DialogFragment) chooser.getChildFragmentManager().findFragmentByTag("updatedilog");
        // With force 0 the dialog is still shown but can be dismissed.
        assertTrue(dialog.isCancelable());
    }

    @Test
    public void anUpdateAfterTheHomeScreenIsRecreatedIsShownByTheNewScreen() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.recreate();  // e.g. the device is turned
        idle();
        Map<String, Object> update = new HashMap<>();
        update.put("versionint", 94);
        update.put("msg", "Optional update");
        update.put("force", 0);
        // The record is written only after recreate, so the dialog can only appear if the new
        // chooser reads the change; the destroyed one cannot show it.
        FirebaseDatabase.getInstance().getReference().child("config").child("versionandroid").child("app").setValue(update);
        idle();

        Fragment chooser = home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertNotNull(chooser.getChildFragmentManager().findFragmentByTag("updatedilog"));
    }

    @Test
    public void removeAdsIsOfferedWhileBillingAnswersUnpaidAndACancelledPurchaseKeepsItSo() {
        MainActivity home = home();
        assertTrue(menu(home).findItem(R.id.action_remove_ads).isVisible());
        select(home, R.id.action_remove_ads);
        // Billing in the test answers unpaid, as it does after a cancelled purchase, so the
        // purchase flag stays false.
        assertFalse(BillingHelper.isPurchased());
        // Rebuilding the menu must keep the remove-ads item, because billing still reports no
        // purchase.
        home.invalidateOptionsMenu();
        idle();
        assertTrue(menu(home).findItem(R.id.action_remove_ads).isVisible());
    }
}
