// Stand-in for Google Play in-app billing (outside code, not part of this build): answers unpaid.
package app.billing;

/**
 * Stands in for Google Play in-app billing: the result of a billing helper call (response code 0 is success).
 */
public class PurchaseResult {
    int response;
    String message;

    public PurchaseResult(int response, String message) {
        this.response = response;
        // The message is stored as given; the billing helper's result appends the response's
        // description to it.
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
