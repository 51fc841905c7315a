// Stand-in for Google Play in-app billing (outside code, not part of this build): answers unpaid.
package app.billing;

/**
 * Stands in for Google Play in-app billing: one purchase as the billing helper reports it.
 */
public class Purchase {
    String originalJson;
    String signature;

    /**
     * Unlike the billing helper's Purchase, this one parses no fields from the JSON.
     */
    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
