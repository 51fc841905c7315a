package app.security.keys;

/**
 * Keys of the app's services, held as char arrays like the other hidden texts.
 */
public class AppKeys {

    /**
     * Secret sent along with a purchase verification. This build carries no working key: verification can't pass.
     */
    public static final char[] verifyKey = new char[0];
}
