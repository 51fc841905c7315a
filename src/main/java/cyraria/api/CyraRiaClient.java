/*
 * Wraps a remote chess game service as typed HTTP requests on top of the Google API client
 * library. A Builder fixes the transport, JSON factory, root URL and service path, and build
 * creates the client. Each factory method on the client constructs one inner request class bound
 * to that client. Each request keeps its arguments in @Key fields: the library fills each URI
 * template placeholder from the field of the same name and sends every other non-null @Key field
 * as a query parameter, while a model object passed as content becomes the JSON body. Calling
 * execute on a returned request sends it and parses the reply into the declared response class.
 */
package cyraria.api;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.ChallengeCollection;
import com.dorvinex.cyraria.model.Friend;
import com.dorvinex.cyraria.model.FriendCollection;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.cyraria.model.MyBean;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.cyraria.model.Stats;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

/**
 * Typed client for the cyraria service. Each factory method builds one request, runs it through
 * initialize, and returns it without executing it, so the caller can still set optional parameters
 * first.
 */
public class CyraRiaClient extends AbstractGoogleJsonClient {

    // Requires google-api-client 1.15 or newer.
    static {
        // Runs once when the class loads, so a failed check stops the class from loading and no
        // client can be built. For example, 1.14 fails the minor-version test and 2.0 fails the
        // major-version test, while 1.15 and 1.25 pass both.
        Preconditions.checkArgument(
                GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15,
                "You are currently running with version %s of google-api-client. " +
                        "You need at least version 1.15 of google-api-client to run version " +
                        "1.25.0 of the cyraria library.", GoogleUtils.VERSION);
    }

    /**
     * Package-private, so code outside this package gets a client only through Builder.build; the
     * base constructor reads the URLs, transport, JSON factory and initializers from the builder.
     */
    CyraRiaClient(Builder builder) {
        super(builder);
    }

    /**
     * The Challenge content is serialized as the JSON body of a POST to startChallenge/{hash}; the
     * reply is typed Void, so nothing is parsed back for the caller.
     */
    public startChallengeRequest startChallenge(String hash, Challenge content) throws IOException {
        AbstractGoogleClientRequest<?> request = new startChallengeRequest(hash, content);
        initialize(request);
        return (startChallengeRequest) request;
    }

    /**
     * Only delegates, so the base class still applies any request initializer set on the builder
     * before a factory method returns the request; an override that dropped the super call would
     * skip that initializer for every request.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        super.initialize(httpClientRequest);
    }

    /**
     * Both arguments become path segments. A null for either throws NullPointerException inside
     * the request constructor, before initialize is ever reached.
     */
    public FriendSearchRequest friendSearch(String searchTerm, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new FriendSearchRequest(searchTerm, hash);
        initialize(request);
        return (FriendSearchRequest) request;
    }

    /**
     * A GET with no body; the reply is parsed into a Challenge.
     */
    public GetChallengeRequest getChallenge(String challengeId, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new GetChallengeRequest(challengeId, hash);
        initialize(request);
        return (GetChallengeRequest) request;
    }

    /**
     * The reply is parsed into a FriendCollection, the same type friendSearch returns.
     */
    public GetFriendCollectionRequest getFriendCollection(String pId, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new GetFriendCollectionRequest(pId, hash);
        initialize(request);
        return (GetFriendCollectionRequest) request;
    }

    /**
     * playerID must match the {playerID} placeholder exactly, because the template is filled by
     * looking up field names; it is spelled differently from playerId in other templates.
     */
    public GetChallengeCollectionRequest getChallengeCollection(String playerID, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new GetChallengeCollectionRequest(playerID, hash);
        initialize(request);
        return (GetChallengeCollectionRequest) request;
    }

    public GetStatsRequest getStats(String playerId, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new GetStatsRequest(playerId, hash);
        initialize(request);
        return (GetStatsRequest) request;
    }

    /**
     * Integers are written into the path as decimal text, so hasOfferedDraw("c1", 1, "p2", 0, "h")
     * expands to hasOfferedDraw/c1/1/p2/0/h. A display name can be added afterwards on the
     * returned request through setDisplayName.
     */
    public HasOfferedDrawRequest hasOfferedDraw(String challengeId, Integer isMoveOfP1, String playerId,
                                                Integer subStatus, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new HasOfferedDrawRequest(challengeId, isMoveOfP1, playerId, subStatus, hash);
        initialize(request);
        return (HasOfferedDrawRequest) request;
    }

    /**
     * The Boolean is written into the path as text, so an accepted invite puts true in the
     * {inviteAccepted} segment.
     */
    public InviteResponseRequest inviteResponse(String challengeId, Boolean inviteAccepted, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new InviteResponseRequest(challengeId, inviteAccepted, hash);
        initialize(request);
        return (InviteResponseRequest) request;
    }

    /**
     * Sends the Challenge as the JSON body of a POST to matchOver/{hash}; no result object comes
     * back.
     */
    public MatchOverRequest matchOver(String hash, Challenge content) throws IOException {
        AbstractGoogleClientRequest<?> request = new MatchOverRequest(hash, content);
        initialize(request);
        return (MatchOverRequest) request;
    }

    /**
     * The remove_favourite template has no placeholders, so hash and pId travel as query
     * parameters while the Friend goes in the body.
     */
    public RemoveFavouriteRequest removeFavourite(String hash, String pId, Friend content) throws IOException {
        AbstractGoogleClientRequest<?> request = new RemoveFavouriteRequest(hash, pId, content);
        initialize(request);
        return (RemoveFavouriteRequest) request;
    }

    /**
     * Only deviceInfo and hash are required; displayName and regToken can be set on the returned
     * request before execute and are then sent as query parameters.
     */
    public SaveAnonymousPlayerRequest saveAnonymousPlayer(String deviceInfo, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new SaveAnonymousPlayerRequest(deviceInfo, hash);
        initialize(request);
        return (SaveAnonymousPlayerRequest) request;
    }

    public SaveTokenRequest saveToken(String playerId, String regToken, String deviceInfo,
                                      String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new SaveTokenRequest(playerId, regToken, deviceInfo, hash);
        initialize(request);
        return (SaveTokenRequest) request;
    }

    /**
     * signInSource is an Integer written into the path as decimal text; photoUrl and regToken are
     * optional and set on the returned request.
     */
    public SaveUserDetailsRequest saveUserDetails(String email, String displayName, String deviceInfo,
                                                  Integer signInSource, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new SaveUserDetailsRequest(email, displayName, deviceInfo, signInSource, hash);
        initialize(request);
        return (SaveUserDetailsRequest) request;
    }

    /**
     * All five arguments, the message text included, become path segments; a sender id can be
     * added with setMessageFrom and goes as a query parameter.
     */
    public SendChatMessageRequest sendChatMessage(String toPlayerId, String message, String challengeId,
                                                  String chatKey, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new SendChatMessageRequest(toPlayerId, message, challengeId, chatKey, hash);
        initialize(request);
        return (SendChatMessageRequest) request;
    }

    public SetFavouriteRequest setFavourite(String hash, String pId, Friend content) throws IOException {
        AbstractGoogleClientRequest<?> request = new SetFavouriteRequest(hash, pId, content);
        initialize(request);
        return (SetFavouriteRequest) request;
    }

    /**
     * Sends the Player as the JSON body and parses the reply as a MyBean.
     */
    public SyncProfileRequest syncProfile(String hash, Player content) throws IOException {
        AbstractGoogleClientRequest<?> request = new SyncProfileRequest(hash, content);
        initialize(request);
        return (SyncProfileRequest) request;
    }

    /**
     * A PUT with no body, since all three values travel in the path; the reply is parsed as a
     * MyBean.
     */
    public PutMyBeanRequest putMyBean(String playerId, String displayName, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new PutMyBeanRequest(playerId, displayName, hash);
        initialize(request);
        return (PutMyBeanRequest) request;
    }

    /**
     * The GameState becomes the JSON body of a PUT to void/{challengeId}/{hash}.
     */
    public PutChallengeStateRequest putChallengeState(String challengeId, String hash, GameState content) throws IOException {
        AbstractGoogleClientRequest<?> request = new PutChallengeStateRequest(challengeId, hash, content);
        initialize(request);
        return (PutChallengeStateRequest) request;
    }

    /**
     * A POST with no body whose reply is parsed into a Player.
     */
    public CheckForUserRequest checkForUser(String email, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new CheckForUserRequest(email, hash);
        initialize(request);
        return (CheckForUserRequest) request;
    }

    /**
     * Deletes the game with this id. Sent as DELETE on the same path PutChallengeStateRequest
     * updates.
     */
    public DeleteGameRequest deleteGame(String challengeId, String hash) throws IOException {
        AbstractGoogleClientRequest<?> request = new DeleteGameRequest(challengeId, hash);
        initialize(request);
        return (DeleteGameRequest) request;
    }


    /**
     * Inner, non-static class: the constructor passes CyraRiaClient.this, so the request is tied
     * to the client instance that made it and uses that client's URLs, transport and JSON factory.
     * Every request class below follows the same pattern.
     */
    public class CheckForUserRequest extends ChessRequest<Player> {

        @Key
        private String email;
        @Key
        private String hash;

        protected CheckForUserRequest(String email, String hash) {
            super(CyraRiaClient.this, "POST", "checkForUser/{email}/{hash}", null, Player.class);
            // checkNotNull returns its argument, so checking and assigning happen in one step; a
            // null throws NullPointerException with the given message.
            this.email = Preconditions.checkNotNull(email, "Required parameter email must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public CheckForUserRequest set(String parameterName, Object value) {
            // Narrows the return type so chained calls keep this class's type instead of falling
            // back to ChessRequest.
            return (CheckForUserRequest) super.set(parameterName, value);
        }
    }

    public class FriendSearchRequest extends ChessRequest<FriendCollection> {

        @Key
        private String searchTerm;
        @Key
        private String hash;

        protected FriendSearchRequest(String searchTerm, String hash) {
            super(CyraRiaClient.this, "POST", "friendSearch/{searchTerm}/{hash}", null, FriendCollection.class);
            this.searchTerm = Preconditions.checkNotNull(searchTerm, "Required parameter searchTerm must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public FriendSearchRequest set(String parameterName, Object value) {
            return (FriendSearchRequest) super.set(parameterName, value);
        }
    }

    public class GetChallengeRequest extends ChessRequest<Challenge> {

        @Key
        private String challengeId;
        @Key
        private String hash;

        protected GetChallengeRequest(String challengeId, String hash) {
            super(CyraRiaClient.this, "GET", "challenge/{challengeId}/{hash}", null, Challenge.class);
            this.challengeId = Preconditions.checkNotNull(challengeId, "Required parameter challengeId must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public GetChallengeRequest set(String parameterName, Object value) {
            return (GetChallengeRequest) super.set(parameterName, value);
        }

    }

    public class GetFriendCollectionRequest extends ChessRequest<FriendCollection> {

        @Key
        private String pId;
        @Key
        private String hash;

        protected GetFriendCollectionRequest(String pId, String hash) {
            super(CyraRiaClient.this, "GET", "friendcollection/{pId}/{hash}", null, FriendCollection.class);
            this.pId = Preconditions.checkNotNull(pId, "Required parameter pId must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public GetFriendCollectionRequest set(String parameterName, Object value) {
            return (GetFriendCollectionRequest) super.set(parameterName, value);
        }

    }

    public class GetChallengeCollectionRequest extends ChessRequest<ChallengeCollection> {

        @Key
        private String playerID;
        @Key
        private String hash;

        protected GetChallengeCollectionRequest(String playerID, String hash) {
            super(CyraRiaClient.this, "GET", "challengecollection/{playerID}/{hash}", null, ChallengeCollection.class);
            this.playerID = Preconditions.checkNotNull(playerID, "Required parameter playerID must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public GetChallengeCollectionRequest set(String parameterName, Object value) {
            return (GetChallengeCollectionRequest) super.set(parameterName, value);
        }

    }

    public class GetStatsRequest extends ChessRequest<Stats> {

        @Key
        private String playerId;
        @Key
        private String hash;

        protected GetStatsRequest(String playerId, String hash) {
            super(CyraRiaClient.this, "GET", "stats/{playerId}/{hash}", null, Stats.class);
            this.playerId = Preconditions.checkNotNull(playerId, "Required parameter playerId must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public GetStatsRequest set(String parameterName, Object value) {
            return (GetStatsRequest) super.set(parameterName, value);
        }

    }

    public class HasOfferedDrawRequest extends ChessRequest<Void> {

        /**
         * displayName has no placeholder in the template, so it is sent as a query parameter, and
         * only once setDisplayName has given it a non-null value.
         */
        @Key
        private String displayName;
        @Key
        private String challengeId;
        @Key
        private Integer isMoveOfP1;
        @Key
        private String playerId;
        @Key
        private Integer subStatus;
        @Key
        private String hash;

        protected HasOfferedDrawRequest(String challengeId, Integer isMoveOfP1, String playerId, Integer subStatus, String hash) {
            // With Void.class as the response type, callers get no response object back from
            // execute.
            super(CyraRiaClient.this, "POST", "hasOfferedDraw/{challengeId}/{isMoveOfP1}/{playerId}/{subStatus}/{hash}", null, Void.class);
            this.challengeId = Preconditions.checkNotNull(challengeId, "Required parameter challengeId must be specified.");
            this.isMoveOfP1 = Preconditions.checkNotNull(isMoveOfP1, "Required parameter isMoveOfP1 must be specified.");
            this.playerId = Preconditions.checkNotNull(playerId, "Required parameter playerId must be specified.");
            this.subStatus = Preconditions.checkNotNull(subStatus, "Required parameter subStatus must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public HasOfferedDrawRequest set(String parameterName, Object value) {
            return (HasOfferedDrawRequest) super.set(parameterName, value);
        }

        /**
         * Returns this so it can be chained before execute; passing null leaves the parameter out
         * of the request.
         */
        public HasOfferedDrawRequest setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

    }

    public class InviteResponseRequest extends ChessRequest<Void> {

        @Key
        private String challengeId;
        @Key
        private Boolean inviteAccepted;
        @Key
        private String hash;

        /**
         * challengeId, inviteAccepted and hash fill the three path placeholders in order.
         */
        protected InviteResponseRequest(String challengeId, Boolean inviteAccepted, String hash) {
            super(CyraRiaClient.this, "POST", "inviteResponse/{challengeId}/{inviteAccepted}/{hash}", null, Void.class);
            this.challengeId = Preconditions.checkNotNull(challengeId, "Required parameter challengeId must be specified.");
            this.inviteAccepted = Preconditions.checkNotNull(inviteAccepted, "Required parameter inviteAccepted must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public InviteResponseRequest set(String parameterName, Object value) {
            return (InviteResponseRequest) super.set(parameterName, value);
        }

    }

    public class MatchOverRequest extends ChessRequest<Void> {

        @Key
        private String hash;

        protected MatchOverRequest(String hash, Challenge content) {
            super(CyraRiaClient.this, "POST", "matchOver/{hash}", content, Void.class);
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public MatchOverRequest set(String parameterName, Object value) {
            return (MatchOverRequest) super.set(parameterName, value);
        }

    }

    public class RemoveFavouriteRequest extends ChessRequest<Void> {

        @Key
        private String hash;
        @Key
        private String pId;

        protected RemoveFavouriteRequest(String hash, String pId, Friend content) {
            // No placeholders in this template, so hash and pId are appended as query parameters
            // rather than path segments, and the Friend is the JSON body.
            super(CyraRiaClient.this, "POST", "remove_favourite", content, Void.class);
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
            this.pId = Preconditions.checkNotNull(pId, "Required parameter pId must be specified.");
        }

        @Override
        public RemoveFavouriteRequest set(String parameterName, Object value) {
            return (RemoveFavouriteRequest) super.set(parameterName, value);
        }

    }

    public class SaveAnonymousPlayerRequest extends ChessRequest<MyBean> {

        /**
         * displayName and regToken fill no placeholder, so each is sent as a query parameter only
         * after its setter has given it a non-null value.
         */
        @Key
        private String displayName;
        @Key
        private String regToken;
        @Key
        private String deviceInfo;
        @Key
        private String hash;

        protected SaveAnonymousPlayerRequest(String deviceInfo, String hash) {
            super(CyraRiaClient.this, "POST", "saveAnonymousPlayer/{deviceInfo}/{hash}", null, MyBean.class);
            this.deviceInfo = Preconditions.checkNotNull(deviceInfo, "Required parameter deviceInfo must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public SaveAnonymousPlayerRequest set(String parameterName, Object value) {
            return (SaveAnonymousPlayerRequest) super.set(parameterName, value);
        }

        public SaveAnonymousPlayerRequest setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public SaveAnonymousPlayerRequest setRegToken(String regToken) {
            this.regToken = regToken;
            return this;
        }

    }

    public class SaveTokenRequest extends ChessRequest<Void> {

        @Key
        private String playerId;
        @Key
        private String regToken;
        @Key
        private String deviceInfo;
        @Key
        private String hash;

        protected SaveTokenRequest(String playerId, String regToken, String deviceInfo, String hash) {
            super(CyraRiaClient.this, "POST", "saveToken/{playerId}/{regToken}/{deviceInfo}/{hash}", null, Void.class);
            this.playerId = Preconditions.checkNotNull(playerId, "Required parameter playerId must be specified.");
            this.regToken = Preconditions.checkNotNull(regToken, "Required parameter regToken must be specified.");
            this.deviceInfo = Preconditions.checkNotNull(deviceInfo, "Required parameter deviceInfo must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public SaveTokenRequest set(String parameterName, Object value) {
            return (SaveTokenRequest) super.set(parameterName, value);
        }

    }

    public class SaveUserDetailsRequest extends ChessRequest<MyBean> {

        /**
         * photoUrl and regToken fill no placeholder, so each is sent as a query parameter only
         * when set.
         */
        @Key
        private String photoUrl;
        @Key
        private String regToken;
        @Key
        private String email;
        @Key
        private String displayName;
        @Key
        private String deviceInfo;
        @Key
        private Integer signInSource;
        @Key
        private String hash;

        protected SaveUserDetailsRequest(String email, String displayName, String deviceInfo, Integer signInSource, String hash) {
            super(CyraRiaClient.this, "POST", "saveUserDetails/{email}/{displayName}/{deviceInfo}/{signInSource}/{hash}", null, MyBean.class);
            this.email = Preconditions.checkNotNull(email, "Required parameter email must be specified.");
            this.displayName = Preconditions.checkNotNull(displayName, "Required parameter displayName must be specified.");
            this.deviceInfo = Preconditions.checkNotNull(deviceInfo, "Required parameter deviceInfo must be specified.");
            this.signInSource = Preconditions.checkNotNull(signInSource, "Required parameter signInSource must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public SaveUserDetailsRequest set(String parameterName, Object value) {
            return (SaveUserDetailsRequest) super.set(parameterName, value);
        }

        public SaveUserDetailsRequest setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
            return this;
        }

        public SaveUserDetailsRequest setRegToken(String regToken) {
            this.regToken = regToken;
            return this;
        }

    }

    public class SendChatMessageRequest extends ChessRequest<Void> {

        /**
         * messageFrom fills no placeholder and is sent as a query parameter only when set.
         */
        @Key
        private String messageFrom;
        @Key
        private String toPlayerId;
        @Key
        private String message;
        @Key
        private String challengeId;
        @Key
        private String chatKey;
        @Key
        private String hash;

        protected SendChatMessageRequest(String toPlayerId, String message, String challengeId, String chatKey, String hash) {
            // The message text is placed in a path segment by template expansion rather than sent
            // in a body.
            super(CyraRiaClient.this, "POST", "sendChatMessage/{toPlayerId}/{message}/{challengeId}/{chatKey}/{hash}", null, Void.class);
            this.toPlayerId = Preconditions.checkNotNull(toPlayerId, "Required parameter toPlayerId must be specified.");
            this.message = Preconditions.checkNotNull(message, "Required parameter message must be specified.");
            this.challengeId = Preconditions.checkNotNull(challengeId, "Required parameter challengeId must be specified.");
            this.chatKey = Preconditions.checkNotNull(chatKey, "Required parameter chatKey must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public SendChatMessageRequest set(String parameterName, Object value) {
            return (SendChatMessageRequest) super.set(parameterName, value);
        }

        public SendChatMessageRequest setMessageFrom(String messageFrom) {
            this.messageFrom = messageFrom;
            return this;
        }

    }

    public class SetFavouriteRequest extends ChessRequest<Void> {

        @Key
        private String hash;
        @Key
        private String pId;

        protected SetFavouriteRequest(String hash, String pId, Friend content) {
            // As with remove_favourite, the template has no placeholders, so hash and pId go in
            // the query string and the Friend is the body.
            super(CyraRiaClient.this, "POST", "set_favourite", content, Void.class);
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
            this.pId = Preconditions.checkNotNull(pId, "Required parameter pId must be specified.");
        }

        @Override
        public SetFavouriteRequest set(String parameterName, Object value) {
            return (SetFavouriteRequest) super.set(parameterName, value);
        }

    }

    public class SyncProfileRequest extends ChessRequest<MyBean> {

        @Key
        private String hash;

        protected SyncProfileRequest(String hash, Player content) {
            // The Player content is the JSON body; the hash alone fills the path.
            super(CyraRiaClient.this, "POST", "syncProfile/{hash}", content, MyBean.class);
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public SyncProfileRequest set(String parameterName, Object value) {
            return (SyncProfileRequest) super.set(parameterName, value);
        }

    }

    public class PutChallengeStateRequest extends ChessRequest<Void> {

        @Key
        private String challengeId;
        @Key
        private String hash;

        protected PutChallengeStateRequest(String challengeId, String hash, GameState content) {
            // PUT on the same path that DeleteGameRequest targets; the GameState is the body.
            super(CyraRiaClient.this, "PUT", "void/{challengeId}/{hash}", content, Void.class);
            this.challengeId = Preconditions.checkNotNull(challengeId, "Required parameter challengeId must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public PutChallengeStateRequest set(String parameterName, Object value) {
            return (PutChallengeStateRequest) super.set(parameterName, value);
        }

    }

    public class DeleteGameRequest extends ChessRequest<Void> {

        @Key
        private String challengeId;
        @Key
        private String hash;

        protected DeleteGameRequest(String challengeId, String hash) {
            // DELETE with null content, so the request carries no body.
            super(CyraRiaClient.this, "DELETE", "void/{challengeId}/{hash}", null, Void.class);
            this.challengeId = Preconditions.checkNotNull(challengeId, "Required parameter challengeId must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

    }

    public class PutMyBeanRequest extends ChessRequest<MyBean> {

        @Key
        private String playerId;
        @Key
        private String displayName;
        @Key
        private String hash;

        protected PutMyBeanRequest(String playerId, String displayName, String hash) {
            // displayName is required here and fills a path segment, unlike the optional
            // query-parameter displayName on other requests.
            super(CyraRiaClient.this, "PUT", "mybean/{playerId}/{displayName}/{hash}", null, MyBean.class);
            this.playerId = Preconditions.checkNotNull(playerId, "Required parameter playerId must be specified.");
            this.displayName = Preconditions.checkNotNull(displayName, "Required parameter displayName must be specified.");
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public PutMyBeanRequest set(String parameterName, Object value) {
            return (PutMyBeanRequest) super.set(parameterName, value);
        }

    }

    /**
     * The class name stays lowercase as declared; the factory method startChallenge returns this
     * type.
     */
    public class startChallengeRequest extends ChessRequest<Void> {

        @Key
        private String hash;

        protected startChallengeRequest(String hash, Challenge content) {
            // The Challenge content is the JSON body and the hash fills the only placeholder.
            super(CyraRiaClient.this, "POST", "startChallenge/{hash}", content, Void.class);
            this.hash = Preconditions.checkNotNull(hash, "Required parameter hash must be specified.");
        }

        @Override
        public startChallengeRequest set(String parameterName, Object value) {
            return (startChallengeRequest) super.set(parameterName, value);
        }

    }

    /**
     * Holds the transport, JSON factory and URLs used to construct a CyraRiaClient.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        /**
         * The final false argument turns off the legacy data wrapper, so JSON replies are parsed
         * straight into the response class instead of being taken from a wrapping data object.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // Every request template is appended to this root URL plus the service path. For
            // example, getStats goes to the root followed by
            // cyraria/v1/stats/{playerId}/{hash}.
            super(transport, jsonFactory, "https://game-backend.example/_ah/api/", "cyraria/v1/", httpRequestInitializer, false);
            // Batch requests go to the root URL plus this path; setting it in the constructor lets
            // a later setBatchPath call replace it.
            setBatchPath( "batch" );
        }

        /**
         * Each call creates a new client from the builder's current settings, so one builder can
         * produce several clients.
         */
        public CyraRiaClient build() {
            return new CyraRiaClient(this);
        }

        /**
         * Returns this Builder type so calls can chain straight into build.
         */
        public Builder setBatchPath(String batchPath) {
            super.setBatchPath(batchPath);
            return (Builder) this;
        }

        @Override
        public Builder setRootUrl(String value) {
            return (Builder) super.setRootUrl(value);
        }

        @Override
        public Builder setServicePath(String value) {
            return (Builder) super.setServicePath(value);
        }
    }
}
