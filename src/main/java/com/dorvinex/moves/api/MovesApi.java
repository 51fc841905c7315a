/*
 * Wraps the generated CyraRiaClient in static calls, one for each backend request it sends. Each
 * method builds a fresh client through createApi, turns the Context and that request's char array
 * into a key with MoveUtils.deriveKey, builds the request and runs execute(), which blocks the
 * calling thread until the server replies. Results are either returned as received or not read,
 * and any IOException from the call reaches the caller unchanged. Apart from the constant arrays
 * no state is kept between calls, so the methods can be called in any order.
 */
package com.dorvinex.moves.api;

import android.content.Context;
import android.util.Log;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.ChallengeCollection;
import com.dorvinex.cyraria.model.Friend;
import com.dorvinex.cyraria.model.FriendCollection;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.cyraria.model.MyBean;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.cyraria.model.Stats;
import com.dorvinex.moves.pojo.LocalChallenge;
import com.dorvinex.moves.prefs.MoveUtils;

import cyraria.api.CyraRiaClient;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class MovesApi {

    /**
     * Log tag used only by the Log.d call in createAnonymousPlayer.
     */
    private static final String TAG = "m";

    /**
     * System property holding the backend root URL; createApi falls back to the client's URL.
     */
    public static final String ROOT_URL_PROPERTY = "cyraria.root.url";

    /**
     * Each array from here down is the second argument to MoveUtils.deriveKey in exactly one
     * method of this class, pairing a request with its own key input; swapping arrays between
     * methods changes what deriveKey receives for that request.
     */
    public static final char[] checkForUserChars = new char[]{
            99, 104, 101, 99, 107, 70, 111, 114, 85, 115, 101, 114
    };
    public static final char[] saveUserDetailsChars = new char[]{
            115, 97, 118, 101, 85, 115, 101, 114, 68, 101, 116, 97, 105, 108, 115
    };
    public static final char[] saveTokenChars = new char[]{
            115, 97, 118, 101, 84, 111, 107, 101, 110
    };
    public static final char[] startChallengeChars = new char[]{
            115, 116, 97, 114, 116, 67, 104, 97, 108, 108, 101, 110, 103, 101
    };
    public static final char[] getOngoingMatchesChars = new char[]{
            103, 101, 116, 79, 110, 71, 111, 105, 110, 103, 77, 97, 116, 99, 104, 101, 115
    };
    public static final char[] inviteResponseChars = new char[]{
            105, 110, 118, 105, 116, 101, 82, 101, 115, 112, 111, 110, 115, 101
    };
    public static final char[] updateGameChars = new char[]{
            117, 112, 100, 97, 116, 101, 71, 97, 109, 101
    };
    public static final char[] getFavouritesChars = new char[]{
            103, 101, 116, 70, 97, 118, 111, 117, 114, 105, 116, 101, 115
    };
    public static final char[] friendSearchChars = new char[]{
            102, 114, 105, 101, 110, 100, 83, 101, 97, 114, 99, 104
    };
    public static final char[] setFavouriteChars = new char[]{
            115, 101, 116, 70, 97, 118, 111, 117, 114, 105, 116, 101
    };
    public static final char[] removeFavouriteChars = new char[]{
            114, 101, 109, 111, 118, 101, 70, 97, 118, 111, 117, 114, 105, 116, 101
    };
    public static final char[] saveAnonymousPlayerChars = new char[]{
            115, 97, 118, 101, 65, 110, 111, 110, 121, 109, 111, 117, 115, 80, 108, 97, 121, 101, 114
    };
    public static final char[] syncProfileChars = new char[]{
            115, 121, 110, 99, 80, 114, 111, 102, 105, 108, 101
    };
    public static final char[] getChallengeChars = new char[]{
            103, 101, 116, 67, 104, 97, 108, 108, 101, 110, 103, 101
    };
    public static final char[] hasOfferedDrawChars = new char[]{
            104, 97, 115, 79, 102, 102, 101, 114, 101, 100, 68, 114, 97, 119
    };
    public static final char[] matchOverChars = new char[]{
            109, 97, 116, 99, 104, 79, 118, 101, 114
    };
    public static final char[] getStatsChars = new char[]{
            103, 101, 116, 83, 116, 97, 116, 115
    };
    public static final char[] sendChatMessageChars = new char[]{
            115, 101, 110, 100, 67, 104, 97, 116, 77, 101, 115, 115, 97, 103, 101
    };
    public static final char[] updateAnonymousDisplayNameChars = new char[]{
            117, 112, 100, 97, 116, 101, 65, 110, 111, 110, 121, 109, 111, 117, 115, 68, 105, 115, 112, 108, 97, 121, 78, 97, 109, 101
    };
    /**
     * Unlike the arrays above it is private, so only deleteGame in this class can pass it to
     * deriveKey.
     */
    private static final char[] deleteGameChars = new char[]{
            100, 101, 108, 101, 116, 101, 71, 97, 109, 101
    };

    /**
     * Looks up a user by id through the checkForUser request and returns the Player the server
     * sends back.
     */
    public static Player fetchPlayer(String userId, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        CyraRiaClient.CheckForUserRequest request = movesClient.checkForUser(userId, MoveUtils.deriveKey(context, checkForUserChars));
        return request.execute();
    }

    /**
     * The response is not read; success shows only as execute() returning without an IOException.
     */
    public static void deleteGame(String challengeId, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        movesClient.deleteGame(challengeId, MoveUtils.deriveKey(context, deleteGameChars)).execute();
    }

    /**
     * Builds a new client on every call with Android's compatible HTTP transport, Gson for JSON
     * and no request initializer; every request method here calls it, so no client is reused
     * between requests.
     */
    public static CyraRiaClient createApi() {
        CyraRiaClient.Builder builder = new CyraRiaClient.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), null);
        // Runs and tests point the client at another server (e.g. http://127.0.0.1:8080/_ah/api/)
        // through this system property; without it the client's own root URL is used.
        String rootUrl = System.getProperty(ROOT_URL_PROPERTY);
        // The property is read on each call, so setting or clearing it takes effect for the next
        // request without recreating anything.
        if (rootUrl != null) {
            builder.setRootUrl(rootUrl);
        }
        return builder.build();
    }

    /**
     * Fetches one challenge by id; the key is derived as an argument before the request object is
     * built, so an exception from deriveKey stops the call before execute().
     */
    public static Challenge fetchChallenge(String challengeId, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        CyraRiaClient.GetChallengeRequest request = movesClient.getChallenge(challengeId, MoveUtils.deriveKey(context, getChallengeChars));
        Challenge result = request.execute();
        return result;
    }

    /**
     * This fetch and the three below share one shape: an id or search text first, the derived key
     * last, and the typed result returned as received.
     */
    public static ChallengeCollection fetchOngoingMatches(String userId, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        CyraRiaClient.GetChallengeCollectionRequest request = movesClient.getChallengeCollection(userId, MoveUtils.deriveKey(context, getOngoingMatchesChars));
        ChallengeCollection result = request.execute();
        return result;
    }

    public static FriendCollection fetchFavourites(String userId, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        CyraRiaClient.GetFriendCollectionRequest request = movesClient.getFriendCollection(userId, MoveUtils.deriveKey(context, getFavouritesChars));
        FriendCollection result = request.execute();
        return result;
    }

    public static FriendCollection searchFriends(String text, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        CyraRiaClient.FriendSearchRequest request = movesClient.friendSearch(text, MoveUtils.deriveKey(context, friendSearchChars));
        FriendCollection result = request.execute();
        return result;
    }

    public static Stats fetchStats(String systemId, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        CyraRiaClient.GetStatsRequest request = movesClient.getStats(systemId, MoveUtils.deriveKey(context, getStatsChars));
        Stats result = request.execute();
        return result;
    }

    /**
     * Requests that carry an object (matchOver here, and removeFavourite, setFavourite,
     * startChallenge, syncProfile) take the key first and the object last, unlike the lookups
     * above where the key comes last.
     */
    public static void reportMatchOver(Challenge challenge, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        movesClient.matchOver(MoveUtils.deriveKey(context, matchOverChars), challenge).execute();
    }

    public static void removeFavourite(String userId, Friend friend, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        movesClient.removeFavourite(MoveUtils.deriveKey(context, removeFavouriteChars), userId, friend).execute();
    }

    /**
     * Registers a player for deviceId through saveAnonymousPlayer and returns the MyBean the
     * server replies with.
     */
    public static MyBean createAnonymousPlayer(String regToken, String deviceId, String displayName, Context ctx) throws IOException {
        CyraRiaClient api = createApi();
        String key = MoveUtils.deriveKey(ctx, saveAnonymousPlayerChars);
        // Logs only the request name, not the token, device id or display name.
        Log.d(TAG, "saveAnonymousPlayer");

        CyraRiaClient.SaveAnonymousPlayerRequest request = api.saveAnonymousPlayer(deviceId, key);
        // regToken and displayName are not constructor arguments. They are set on the request
        // ahead of execute(), the last step before returning.
        request.setRegToken(regToken);
        request.setDisplayName(displayName);
        MyBean result = request.execute();
        return result;
    }

    /**
     * Sends systemId, name and token as required request arguments; the response is not read.
     */
    public static void saveToken(String systemId, String name, String token, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        CyraRiaClient.SaveTokenRequest request = movesClient.saveToken(systemId, name, token, MoveUtils.deriveKey(context, saveTokenChars));
        request.execute();
    }

    /**
     * country and rating go in as required arguments while regToken and photoUrl are applied
     * through setters, which must run before execute() for them to be sent.
     */
    public static MyBean saveUserDetails(String systemId, String name, String photoUrl, String regToken, String country, int rating, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        CyraRiaClient.SaveUserDetailsRequest request = movesClient.saveUserDetails(systemId, name, country, rating, MoveUtils.deriveKey(context, saveUserDetailsChars));
        request.setRegToken(regToken);
        request.setPhotoUrl(photoUrl);
        MyBean result = request.execute();
        return result;
    }

    /**
     * Parameter order differs from the request's: gameId goes first, myName follows opponentName,
     * and name is sent only through setMessageFrom. For example, sendChatMessage("hi", "A", "B",
     * "g1", ctx, "C") builds the request from g1, hi, B, C and sets the sender to A.
     */
    public static void sendChatMessage(String text, String name, String opponentName, String gameId, Context context, String myName) throws IOException {
        CyraRiaClient movesClient = createApi();
        CyraRiaClient.SendChatMessageRequest request = movesClient.sendChatMessage(gameId, text, opponentName, myName, MoveUtils.deriveKey(context, sendChatMessageChars));
        request.setMessageFrom(name);
        request.execute();
    }

    /**
     * Reads challengeId and gameState.isMoveOfP1 from the LocalChallenge, so a null gameState
     * throws NullPointerException before any request is built; playerName travels through
     * setDisplayName.
     */
    public static void offerDraw(LocalChallenge challenge, int moveNumber, String playerName, String playerId, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        CyraRiaClient.HasOfferedDrawRequest request = movesClient.hasOfferedDraw(challenge.challengeId , challenge.gameState.isMoveOfP1, playerId, moveNumber, MoveUtils.deriveKey(context, hasOfferedDrawChars));
        request.setDisplayName(playerName);
        request.execute();
    }

    /**
     * The accept or decline choice is sent as the boolean isAccepting; nothing is returned.
     */
    public static void respondToInvite(String challengeId, boolean isAccepting, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        movesClient.inviteResponse(challengeId, isAccepting, MoveUtils.deriveKey(context, inviteResponseChars)).execute();
    }

    /**
     * Unlike the other object-carrying requests, putChallengeState takes the key between the
     * challenge id and the GameState body.
     */
    public static void updateGame(String challengeId, GameState gameState, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        // Prints the base URL before sending; the second print shows the client's toString and is
        // reached only if execute() did not throw.
        System.out.println("update game url = " + movesClient.getBaseUrl());
        movesClient.putChallengeState(challengeId, MoveUtils.deriveKey(context, updateGameChars), gameState).execute();
        System.out.println("update game url = " + movesClient.toString());
    }

    /**
     * Adds newFriend to systemId's favourites through setFavourite, with the same argument layout
     * as removeFavourite.
     */
    public static void addFavourite(String systemId, Friend newFriend, Context context) throws IOException {
        CyraRiaClient movesClient = createApi();
        movesClient.setFavourite(MoveUtils.deriveKey(context, setFavouriteChars), systemId, newFriend).execute();
    }

    /**
     * Sends the whole Challenge as the request body; the response is not read.
     */
    public static void startChallenge(Challenge challenge, Context mContext) throws IOException {
        CyraRiaClient movesClient = createApi();
        movesClient.startChallenge(MoveUtils.deriveKey(mContext, startChallengeChars), challenge).execute();
    }

    /**
     * Sends the Player as the body and returns the MyBean the server replies with.
     */
    public static MyBean syncProfile(Player player, Context ctx) throws IOException {
        CyraRiaClient api = createApi();
        String key = MoveUtils.deriveKey(ctx, syncProfileChars);
        return api.syncProfile(key, player).execute();
    }

    /**
     * Sends deviceId and displayName through putMyBean and returns the MyBean from the reply.
     */
    public static MyBean updateAnonymousDisplayName(String deviceId, String displayName, Context ctx) throws IOException {
        CyraRiaClient api = createApi();
        String key = MoveUtils.deriveKey(ctx, updateAnonymousDisplayNameChars);
        return api.putMyBean(deviceId, displayName, key).execute();
    }
}
