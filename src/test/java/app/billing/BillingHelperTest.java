/*
 * Checks under Robolectric that the home menu follows the billing state and that a purchase is not
 * verified without a server. The shared static billing state and the BillingHelper singleton are
 * reset before and after each test. home() builds a fully started MainActivity and drains the main
 * looper, and menu() reads the toolbar's items.
 */
package app.billing;

import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.dorvinex.moves.R;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Billing decides the remove-ads item; a purchase still has to pass the server check, which fails without a server.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    @Before
    public void setUp() throws Exception {
        IabHelper.setPaid(false);
        BillingHelper.purchased = false;
        // The singleton is cleared by reflection, so the next getInstance builds a new helper that
        // sees the reset flags.
        Field instance = BillingHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // Resetting again keeps this class's static changes from reaching other tests.
        setUp();
    }

    private static MainActivity home() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs tasks posted to the main thread, such as billing answers, before the test
        // reads the menu.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void removeAdsItemFollowsWhatBillingSays() {
        assertTrue(menu(home()).findItem(R.id.action_remove_ads).isVisible());
        assertFalse(BillingHelper.isPurchased());

        // This is set before building a second activity, whose inventory query then reports the
        // purchase.
        IabHelper.setPaid(true);
        MainActivity paid = home();
        assertTrue(BillingHelper.isPurchased());
        assertFalse(menu(paid).findItem(R.id.action_remove_ads).isVisible());
    }

    @Test
    public void purchaseVerificationFailsWithoutAServer() throws Exception {
        MainActivity home = home();
        final List<String> verified = new ArrayList<>();
        IabHelper.setPaid(true);
        BillingHelper billing = BillingHelper.getInstance(home, new String(MoveUtils.licenseKeyChars), home.getPackageName());
        billing.launchPurchase(home, billing.createCallback(new PurchaseListener() {
            public void onPurchase(PurchaseData purchaseData) {
            }

            public void onError(String productId) {
            }

            public void onResult(PurchaseResult result) {
            }

            public void onStart2() {
            }

            public void onVerified(String productSku) {
                verified.add(productSku);
            }
        }), new String(MoveUtils.subscriptionProductChars));
        // Polls up to 500 times, sleeping 10 ms and idling the looper each round. The wait ends at
        // the first toast or after about 5 seconds.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("(Code: FD2)"));
        // onVerified must never have run.
        assertTrue(verified.isEmpty());
    }
}
