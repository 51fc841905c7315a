/*
 * Callbacks through which a purchase flow reports its start, purchases, errors, results and
 * verifications.
 */
package app.billing;

public interface PurchaseListener {

    void onPurchase(PurchaseData purchaseData);
    void onError(String productId);
    void onResult(PurchaseResult result);
    void onStart2();
    void onVerified(String productSku);
}
