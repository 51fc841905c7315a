/*
 * Checked exception whose message is the given string, with no cause.
 */
package app.billing;

public class VerifyException extends Exception {
    public VerifyException(String param) {
        super(param);
    }
}
