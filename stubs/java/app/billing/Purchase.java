// Stand-in for Google Play in-app billing (outside code, not part of this build): answers unpaid.
package app.billing;

/**
 * Stands in for Google Play in-app billing: one purchase as the billing helper reports it.
 */
public class Purchase {
    String sku;
    String originalJson;
    String signature;

    public Purchase(String sku, String originalJson, String signature) {
        this.sku = sku;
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
