/*
 * Checked exception carrying a PurchaseResult. Every constructor leads to the two-argument one,
 * which uses the result's message as the exception message and keeps an optional cause.
 */
package app.billing;

public class PurchaseResultException extends Exception {
    PurchaseResult result;

    public PurchaseResultException(PurchaseResult result) {
        this(result, null);
    }

    public PurchaseResultException(PurchaseResult result, Exception e) {
        super(result.getMessage(), e);
        this.result = result;
    }

    public PurchaseResult getResult() {
        return result;
    }

    public PurchaseResultException(int responseCode, String message) {
        this(new PurchaseResult(responseCode, message));
    }

    public PurchaseResultException(int responseCode, String message, Exception e) {
        this(new PurchaseResult(responseCode, message), e);
    }
}
