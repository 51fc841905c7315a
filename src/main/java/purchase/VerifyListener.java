/*
 * Receives the VerifyResponse when VerifyPurchaseTask finishes, on the UI thread.
 */
package purchase;

public interface VerifyListener {
    public void onVerifyComplete(VerifyPurchaseTask.VerifyResponse response);
}
