/*
 * Each name is one shared char array; a caller turns it into text with new String(payloadKey), and
 * anything written into an element changes that name for every later reader.
 */
package app.common.net;

/**
 * Query parameter names of the purchase verification request, held as char arrays.
 */
public class RequestParams {
    public static final char[] packageNameKey = new char[]{'p', 'a', 'c', 'k', 'a', 'g', 'e', 'N', 'a', 'm', 'e'};
    public static final char[] productSkuKey = new char[]{'p', 'r', 'o', 'd', 'u', 'c', 't', 'S', 'k', 'u'};
    public static final char[] purchaseDataKey = new char[]{'p', 'u', 'r', 'c', 'h', 'a', 's', 'e', 'D', 'a', 't', 'a'};
    public static final char[] unusedKey = new char[]{'u', 'n', 'u', 's', 'e', 'd'};
    public static final char[] payloadKey = new char[]{'p', 'a', 'y', 'l', 'o', 'a', 'd'};
    public static final char[] paramKey = new char[]{'p', 'a', 'r', 'a', 'm'};
}
