/*
 * Holds fixed names, each stored as a public char array rather than a String. The arrays declared
 * first each hold their own characters. The later group adds further names that point at those
 * same arrays instead of copying them. To pass one of these names to a method that takes a String,
 * such as AnalyticsLogger.logBundleEvent, a caller has to build the text first, for example with
 * new String(array).
 */
package com.dorvinex.moves.prefs;

public class EventNames {

    /**
     * Each field here is a separate char array that spells one name, one character per element.
     * The final modifier fixes only the reference, so the elements can still be overwritten by any
     * code that holds the array.
     */
    public static final char[] two = new char[] {'t', 'w', 'o'};

    public static final char[] online = new char[]{'o', 'n', 'l', 'i', 'n', 'e'};

    public static final char[] engineLevelScreen = new char[]{'E', 'n', 'g', 'i', 'n', 'e', 'L', 'e', 'v', 'e', 'l', 'S', 'c', 'r', 'e', 'e', 'n'};
    public static final char[] difficulty = new char[]{'d', 'i', 'f', 'f', 'i', 'c', 'u', 'l', 't', 'y'};
    /**
     * The trailing comma in the initializer is legal Java and adds no element, so color has five
     * characters, and in, further down, has two.
     */
    public static final char[] color = new char[]{'c', 'o', 'l', 'o', 'r',};

    public static final char[] game = new char[]{'G', 'a', 'm', 'e'};

    public static final char[] boardScreen = new char[]{'B', 'o', 'a', 'r', 'd', 'S', 'c', 'r', 'e', 'e', 'n'};

    public static final char[] takeBack = new char[]{'t', 'a', 'k', 'e', 'b', 'a', 'c', 'k'};

    public static final char[] resign = new char[]{'r', 'e', 's', 'i', 'g', 'n'};
    public static final char[] mate = new char[]{'m', 'a', 't', 'e'};
    public static final char[] stalemate = new char[]{'s', 't', 'a', 'l', 'e', 'm', 'a', 't', 'e'};
    public static final char[] fiftyMoveDraw = new char[]{'5', '0', 'd', 'r', 'a', 'w'};
    public static final char[] repetitionDraw = new char[]{'r', 'e', 'p', 'd', 'r', 'a', 'w'};
    public static final char[] materialDraw = new char[]{'m', 'a', 't', 'e', 'r', 'i', 'a', 'l', 'd', 'r', 'a', 'w'};

    /**
     * Shared by reference with result below, so both names give the same array object and compare
     * equal with ==.
     */
    public static final char[] resultVsEngine = new char[]{'r', 'e', 's', 'u', 'l', 't', '_', 'v', 's', '_', 'e', 'n', 'g', 'i', 'n', 'e'};

    public static final char[] shareEngine = new char[]{'s', 'h', 'a', 'r', 'e', '_', 'e', 'n', 'g', 'i', 'n', 'e'};

    public static final char[] signInScreen = new char[]{'S', 'i', 'g', 'n', 'I', 'n', 'S', 'c', 'r', 'e', 'e', 'n'};
    public static final char[] signIn = new char[]{'S', 'i', 'g', 'n', 'I', 'n'};

    public static final char[] success = new char[]{'s', 'u', 'c', 'c', 'e', 's', 's'};
    public static final char[] fail = new char[]{'f', 'a', 'i', 'l'};

    public static final char[] onlineScreen = new char[]{'O', 'n', 'l', 'i', 'n', 'e', 'S', 'c', 'r', 'e', 'e', 'n'};
    public static final char[] onlineGame = new char[]{'o', 'n', 'l', 'i', 'n', 'e', '_', 'g', 'a', 'm', 'e'};
    public static final char[] friendInvite = new char[]{'f', 'r', 'i', 'e', 'n', 'd', '_', 'i', 'n', 'v', 'i', 't', 'e'};
    public static final char[] friendLink = new char[]{'f', 'r', 'i', 'e', 'n', 'd', '_', 'l', 'i', 'n', 'k'};
    public static final char[] lobby = new char[]{'l', 'o', 'b', 'b', 'y'};
    public static final char[] rematch = new char[]{'r', 'e', 'm', 'a', 't', 'c', 'h'};
    public static final char[] friendSearch = new char[]{'f', 'r', 'i', 'e', 'n', 'd', '_', 's', 'e', 'a', 'r', 'c', 'h'};
    public static final char[] invite = new char[]{'i', 'n', 'v', 'i', 't', 'e'};
    public static final char[] accept = new char[]{'a', 'c', 'c', 'e', 'p', 't'};
    public static final char[] reject = new char[]{'r', 'e', 'j', 'e', 'c', 't'};
    public static final char[] time = new char[]{'t', 'i', 'm', 'e'};
    public static final char[] type = new char[]{'t', 'y', 'p', 'e'};
    public static final char[] engine = new char[]{'e', 'n', 'g', 'i', 'n', 'e'};
    public static final char[] in = new char[]{'i', 'n',};

    /**
     * Unlike the arrays around it, this is the only name here that ends in an abbreviated word; it
     * has thirteen characters.
     */
    public static final char[] moveSendError = new char[]{'m', 'o', 'v', 'e', '_', 's', 'e', 'n', 'd', '_', 'e', 'r', 'r'};

    /**
     * Names the callers use beside the ones above; where one above means the same, they share its
     * array.
     */
    public static final char[] action = new char[]{'a', 'c', 't', 'i', 'o', 'n'};
    public static final char[] category = new char[]{'c', 'a', 't', 'e', 'g', 'o', 'r', 'y'};
    /**
     * These aliases must stay below their targets, because a static initializer that names a
     * later-declared static field by its simple name does not compile.
     */
    public static final char[] result = resultVsEngine;
    public static final char[] event = invite;
    public static final char[] friendGame = friendInvite;
    public static final char[] publicChallenge = lobby;
    public static final char[] privateChallenge = friendLink;
    public static final char[] timeControl = time;
    public static final char[] clockType = type;
    /**
     * The names from here down reuse arrays declared above, so several pairs are the very same
     * object. Examples are ACTION_CHALLENGE and event, and ACTION_REMATCH and LABEL_REMATCH.
     * Changing an element through one name shows through every alias of that array.
     */
    public static final char[] CATEGORY_MULTIPLAYER = onlineGame;
    public static final char[] ACTION_FRIEND_SEARCH = friendSearch;
    public static final char[] LABEL_FOUND = success;
    public static final char[] LABEL_NOT_FOUND = fail;
    public static final char[] ACTION_CHALLENGE = invite;
    public static final char[] LABEL_ACCEPT = accept;
    public static final char[] LABEL_REJECT = reject;
    public static final char[] ACTION_REMATCH = rematch;
    public static final char[] LABEL_REMATCH = rematch;
}
