/*
 * Runs in-app billing through IabHelper and keeps purchase state in static flags. queryInventory
 * builds a new helper, waits for setup and queries owned items. purchaseListener then sets
 * purchased from that result and calls the listener. A purchase goes through createCallback and
 * launchPurchase. PurchaseCallback sends any returned purchase to verifyPurchase, whose
 * VerifyPurchaseTask reports back to onVerifyComplete. queryInventory and each new
 * PurchaseCallback both overwrite the single listener field, so results go to whichever listener
 * was set last.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import purchase.VerifyListener;
import purchase.VerifyPurchaseTask;
import app.res.Strings;
import app.security.keys.AppKeys;

import java.util.ArrayList;

public class BillingHelper implements VerifyListener {

    /**
     * Read and written only through the synchronized accessors; while it is true, isPurchased
     * reports false.
     */
    private static boolean  busy;
    /**
     * Set from inventory results and from successful purchase results, and set before server
     * verification has finished.
     */
    public static boolean purchased;

    private static BillingHelper instance;
    public IabHelper iabHelper;
    private PurchaseListener listener;
    private final String developerPayload;
    private String publicKey;
    private Context context;

    public String serverUrl;

    private BillingHelper(Context context, String key, String developerPayload) {
        this.context = context;
        this.publicKey = key;
        this.developerPayload = developerPayload;
        initHelper(context, key);
    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance
     * unchanged, whatever context, key or payload they pass.
     */
    public static BillingHelper getInstance(Context context, String key, String developerPayload) {
        if (instance == null)
            instance = new BillingHelper(context, key, developerPayload);
        return instance;
    }

    public static synchronized boolean isBusy() {
        return busy;
    }

    public static boolean isPurchased() {
        // A purchase counts only while nothing is marked busy: purchased true with busy true gives
        // false.
        return purchased && !isBusy();
    }

    public static boolean isRemoveAdsAvailable() {
        // Plain inverse of isPurchased, so it also returns true while busy is set.
        return !isPurchased();
    }

    public static synchronized void setBusy(boolean busy) {
        BillingHelper.busy = busy;
    }

    /**
     * Sends the signed purchase data to the server for verification; the result arrives in onVerifyComplete.
     */
    private void verifyPurchase(String signedData, String signature, String code) {
        // serverUrl is a public field that this class never assigns, so it must be set from
        // outside before a purchase reaches this point; the code argument carries
        // developerPayload.
        VerifyPurchaseTask task = new VerifyPurchaseTask(this, new String(AppKeys.verifyKey), serverUrl, signature, signedData, context, code);
        task.execute();
    }

    @Override
    public void onVerifyComplete(VerifyPurchaseTask.VerifyResponse verifyResponse) {
        // Code 0 hands the verified SKU to the listener, -1 shows the SE1 connection message, any
        // other code shows FD2 and a null response shows FD3; only code 0 ever reaches the
        // listener.
        if (verifyResponse != null) {
            int code = verifyResponse.code;
            if (code == 0) {
                if (listener != null) {
                    listener.onVerified(verifyResponse.productSku);
                }
            } else if (-1 == code) {
                Toast.makeText(context, "(Code: SE1) " + context.getString(Strings.error_check_internet), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "(Code: FD2) " + context.getString(Strings.error_freedom) + " " + context.getString(Strings.error_contact_us), Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(context, "(Code: FD3) " + context.getString(Strings.error_freedom) + " " + context.getString(Strings.error_contact_us), Toast.LENGTH_SHORT).show();
    }

    public PurchaseCallback createCallback(PurchaseListener listener) {
        return new PurchaseCallback(listener);
    }

    /**
     * flagEndAsync is called before every launch, and productId serves both as the SKU and as the
     * payload string, with request code 10091. If the launch throws IllegalStateException, the
     * helper is rebuilt with the activity as context and the purchase is not retried, so the
     * callback never runs for that attempt.
     */
    public void launchPurchase(final Activity activity, IabHelper.PurchaseFinishedListener mPurchaseFinishedListener, String productId) {
        if (iabHelper != null) {
            iabHelper.flagEndAsync();
            try {
                iabHelper.launchPurchaseFlow(activity, productId, 10091, mPurchaseFinishedListener, productId);
            } catch (IllegalStateException e) {
                initHelper(activity, publicKey);
            }
        }
    }

    /**
     * Replaces iabHelper outright; setup runs asynchronously and its result changes no state here.
     */
    public void initHelper(Context context, String key) {
        iabHelper = new IabHelper(context, key);
        iabHelper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onIabSetupFinished(PurchaseResult result) {
                if (!result.isSuccess()) {
                    // setup failures are ignored here
                }
            }
        });
    }

    /**
     * listener is stored first so purchaseListener can reach it, then a fresh helper replaces the
     * current one. If setup fails the method returns without calling the listener, and an
     * IllegalStateException from the query is only printed, which also leaves the listener
     * uncalled.
     */
    public void queryInventory(final ArrayList skus, PurchaseListener listener) {
        this.listener = listener;
        iabHelper = new IabHelper(context, publicKey);
        iabHelper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onIabSetupFinished(PurchaseResult result) {
                if (!result.isSuccess()) {
                    return;
                } else {

                    if (iabHelper != null) {
                        iabHelper.flagEndAsync();
                        try {
                            iabHelper.queryInventoryAsync(true, skus, purchaseListener);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Relies on listener being set, which queryInventory does before starting the query. A failure
     * goes to onStart2; a success sets purchased to true when the inventory holds any purchase and
     * to false otherwise, then passes the inventory on.
     */
    IabHelper.InventoryListener purchaseListener = new IabHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(PurchaseResult result, PurchaseData inventory) {
            if (result.isFailure()) {
                listener.onStart2();
            } else {
                purchased = !inventory.getAllPurchases().isEmpty();
                listener.onPurchase(inventory);
            }
        }
    };

    /////////////////////////////////////////////////////CALLBACKS////////////////////////////////////////////////
    public class PurchaseCallback implements IabHelper.PurchaseFinishedListener {
        /**
         * Constructing the callback rebinds the outer listener field, replacing any listener set
         * by queryInventory.
         */
        public PurchaseCallback(PurchaseListener listener) {
            BillingHelper.this.listener = listener;
        }

        @Override
        public void onIabPurchaseFinished(PurchaseResult result, Purchase purchase) {
            // Failures other than responses -1005 and 1 go straight to onResult. Otherwise a
            // success sets purchased, and any returned purchase is sent for verification with its
            // original JSON and signature. With no purchase object, onResult runs only when the
            // response is neither -1005 nor 1, so for example response 1 with a null purchase ends
            // without any report.
            int response = result.getResponse();
            if (result.isFailure() && response != -1005 && response != 1) {
                listener.onResult(result);
            } else {
                if (result.isSuccess()) purchased = true;

                if (purchase != null) {
                    String signature = purchase.getSignature();
                    verifyPurchase(purchase.getOriginalJson(), signature, developerPayload);
                } else {
                    if (response != -1005 && response != 1)
                        listener.onResult(result);
                }
            }
        }
    }
}
