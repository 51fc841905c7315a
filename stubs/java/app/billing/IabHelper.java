// Stand-in for Google Play in-app billing (outside code, not part of this build): answers unpaid.
package app.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Google Play in-app billing (the in-app billing helper; no Play billing service is part of this
 * build). It answers unpaid: setup succeeds, the inventory holds no purchase, and a purchase flow ends as
 * cancelled by the user. Only a test's own call to {@link #setPaid(boolean)} makes it answer paid.
 */
public class IabHelper {

    /** Response code of a purchase flow the user cancelled. */
    private static final int IABHELPER_USER_CANCELLED = -1005;

    private static boolean paid;

    private final Context context;

    public interface SetupListener {
        void onIabSetupFinished(PurchaseResult result);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(PurchaseResult result, Purchase purchase);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(PurchaseResult result, PurchaseData inventory);
    }

    /**
     * The signature key is ignored here, so no purchase is verified; the Play billing helper
     * checks each purchase's signature against this key.
     */
    public IabHelper(Context context, String signatureBase64) {
        this.context = context;
    }

    /**
     * Test hook: with true, purchase flows succeed and the inventory holds the purchased product.
     */
    public static void setPaid(boolean paid) {
        IabHelper.paid = paid;
    }

    /**
     * Answers at once on the caller's thread; the Play billing helper reports setup only after its
     * billing service connects.
     */
    public void startSetup(SetupListener listener) {
        listener.onIabSetupFinished(new PurchaseResult(0, "Setup successful."));
    }

    public void flagEndAsync() {
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String extraData) {
        if (paid) {
            listener.onIabPurchaseFinished(new PurchaseResult(0, "Success"), newPurchase(sku, extraData));
        } else {
            listener.onIabPurchaseFinished(new PurchaseResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
    }

    /**
     * Calls the listener synchronously, where the Play billing helper queries on a background
     * thread and posts the result later.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, InventoryListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        if (paid) {
            for (String sku : moreSkus) {
                purchases.add(newPurchase(sku, ""));
            }
        }
        listener.onQueryInventoryFinished(new PurchaseResult(0, "Inventory refresh successful."), new PurchaseData(purchases));
    }

    private Purchase newPurchase(String sku, String developerPayload) {
        String json = "{\"packageName\":\"" + context.getPackageName() + "\",\"productId\":\"" + sku
                + "\",\"developerPayload\":\"" + developerPayload + "\"}";
        return new Purchase(json, "");
    }
}
