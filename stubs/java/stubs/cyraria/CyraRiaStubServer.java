/*
 * Stand-in for the Cyraria game backend (the REST API that cyraria.api.CyraRiaClient calls under
 * /_ah/api/cyraria/v1/): a small HTTP server on this machine that answers every endpoint the
 * client has from its own in-memory state (players, favourites, challenges, stats, chat). It keeps
 * the wire rules of the real service: request bodies may be gzip-encoded, path segments are
 * percent-encoded, Long fields marked @JsonString travel as JSON strings, responses carry no data
 * wrapper, and a method without a result answers 204. The push messages the real service would
 * send through FCM are recorded instead.
 *
 * In-process: CyraRiaStubServer server = CyraRiaStubServer.start(0);
 *             System.setProperty("cyraria.root.url", server.getRootUrl()); ... server.stop();
 */
package stubs.cyraria;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class CyraRiaStubServer {

    /** Path under the root URL that every request of the client starts with. */
    private static final String SERVICE_PATH = "cyraria/v1/";

    private static final String API_ROOT = "/_ah/api/";

    /** @JsonString Long fields per model: sent and answered as JSON strings. */
    private static final List<String> CHALLENGE_LONGS = Arrays.asList("challengeCreateDate", "lastModified");
    private static final List<String> CLOCK_LONGS = Collections.singletonList("gameStartTimestamp");
    private static final List<String> STATE_LONGS = Arrays.asList("p1MoveTimeLeft", "p2MoveTimeLeft");

    /** A push message the real service would send to a player's device through FCM. */
    public static final class Push {
        public final String playerId;
        /** The "message" JSON of the data payload (status, challengeId, displayName, ...). */
        public final JsonObject message;

        Push(String playerId, JsonObject message) {
            this.playerId = playerId;
            this.message = message;
        }
    }

    /** A chat message as sent through sendChatMessage. */
    public static final class ChatMessage {
        public final String toPlayerId;
        public final String message;
        public final String challengeId;
        public final String chatKey;
        public final String messageFrom;

        ChatMessage(String toPlayerId, String message, String challengeId, String chatKey, String messageFrom) {
            this.toPlayerId = toPlayerId;
            this.message = message;
            this.challengeId = challengeId;
            this.chatKey = chatKey;
            this.messageFrom = messageFrom;
        }
    }

    private static final class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;

    private final Map<String, JsonObject> players = new LinkedHashMap<>();
    private final Map<String, Set<String>> favourites = new HashMap<>();
    private final Map<String, JsonObject> challenges = new LinkedHashMap<>();
    private final Map<String, int[]> stats = new HashMap<>();
    private final Set<String> finishedChallenges = new HashSet<>();
    private final List<ChatMessage> chatMessages = new ArrayList<>();
    private final List<Push> pushes = new ArrayList<>();
    private long nextPlayerNumber = 1;

    private CyraRiaStubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static CyraRiaStubServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final CyraRiaStubServer stub = new CyraRiaStubServer(httpServer);
        httpServer.createContext(API_ROOT, stub::handle);
        httpServer.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL to give the client, e.g. http://127.0.0.1:8080/_ah/api/ */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API_ROOT;
    }

    // ------------------------------------------------------------------ state for tests

    /** A copy of the stored player, or null. */
    public synchronized JsonObject getPlayer(String playerId) {
        JsonObject player = players.get(playerId);
        return player == null ? null : player.deepCopy();
    }

    /** Stores (or replaces) a player under its playerId. */
    public synchronized void putPlayer(JsonObject player) {
        players.put(playerIdOf(player), player.deepCopy());
    }

    /** A copy of the stored challenge, or null. */
    public synchronized JsonObject getChallenge(String challengeId) {
        JsonObject challenge = challenges.get(challengeId);
        return challenge == null ? null : challenge.deepCopy();
    }

    /** Stores (or replaces) a challenge under its challengeId, as startChallenge would, without pushes. */
    public synchronized void putChallenge(JsonObject challenge) {
        JsonObject copy = normalise(challenge.deepCopy());
        touch(copy);
        challenges.put(copy.get("challengeId").getAsString(), copy);
    }

    /** Makes friendId one of playerId's favourites. */
    public synchronized void addFavourite(String playerId, String friendId) {
        favouritesOf(playerId).add(friendId);
    }

    /** Sets a player's counts of games won, lost and drawn. */
    public synchronized void setStats(String playerId, int won, int lost, int drew) {
        stats.put(playerId, new int[]{won, lost, drew});
    }

    public synchronized Set<String> getFavourites(String playerId) {
        return new LinkedHashSet<>(favouritesOf(playerId));
    }

    public synchronized List<ChatMessage> getChatMessages() {
        return new ArrayList<>(chatMessages);
    }

    public synchronized List<Push> getPushes() {
        return new ArrayList<>(pushes);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            String prefix = API_ROOT + SERVICE_PATH;
            if (!rawPath.startsWith(prefix)) {
                throw new HttpError(404, "Not Found");
            }
            List<String> segments = new ArrayList<>();
            for (String segment : rawPath.substring(prefix.length()).split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(percentDecode(segment));
                }
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject body = readBody(exchange);
            JsonElement result;
            synchronized (this) {
                result = route(exchange.getRequestMethod(), segments, query, body);
            }
            if (result == null) {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(204, -1);
            } else {
                send(exchange, 200, result);
            }
        } catch (HttpError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            JsonObject wrapper = new JsonObject();
            wrapper.add("error", error);
            send(exchange, e.code, wrapper);
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 500);
            error.addProperty("message", String.valueOf(e));
            JsonObject wrapper = new JsonObject();
            wrapper.add("error", error);
            send(exchange, 500, wrapper);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return null;
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Percent-decoding of one path segment or query part ('+' stays '+'). */
    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    query.put(percentDecode(part.substring(0, eq)), percentDecode(part.substring(eq + 1)));
                }
            }
        }
        return query;
    }

    // ------------------------------------------------------------------ endpoints

    private JsonElement route(String method, List<String> p, Map<String, String> q, JsonObject body) throws HttpError {
        String name = p.isEmpty() ? "" : p.get(0);
        String call = method + " " + name + "/" + (p.size() - 1);
        switch (call) {
            case "POST checkForUser/2":
                return checkForUser(p.get(1));
            case "POST friendSearch/2":
                return friendSearch(p.get(1));
            case "GET challenge/2":
                return requireChallenge(p.get(1)).deepCopy();
            case "GET friendcollection/2":
                return friendCollection(p.get(1));
            case "GET challengecollection/2":
                return challengeCollection(p.get(1));
            case "GET stats/2":
                return statsOf(p.get(1));
            case "POST hasOfferedDraw/5":
                hasOfferedDraw(p.get(1), p.get(3), Integer.parseInt(p.get(4)), q.get("displayName"));
                return null;
            case "POST inviteResponse/3":
                inviteResponse(p.get(1), Boolean.parseBoolean(p.get(2)));
                return null;
            case "POST matchOver/1":
                matchOver(requireBody(body));
                return null;
            case "POST remove_favourite/0":
                favouritesOf(requireQuery(q, "pId")).remove(playerIdOf(requireBody(body)));
                return null;
            case "POST set_favourite/0":
                favouritesOf(requireQuery(q, "pId")).add(playerIdOf(requireBody(body)));
                return null;
            case "POST saveAnonymousPlayer/2":
                return saveAnonymousPlayer(q.get("displayName"), q.get("regToken"));
            case "POST saveToken/4":
                saveToken(requirePlayer(p.get(1)), p.get(2));
                return null;
            case "POST saveUserDetails/5":
                return saveUserDetails(p.get(1), p.get(2), q.get("photoUrl"), q.get("regToken"));
            case "POST sendChatMessage/5":
                sendChatMessage(p.get(1), p.get(2), p.get(3), p.get(4), q.get("messageFrom"));
                return null;
            case "POST syncProfile/1":
                return syncProfile(requireBody(body));
            case "PUT void/2":
                putChallengeState(p.get(1), requireBody(body));
                return null;
            case "DELETE void/2":
                requireChallenge(p.get(1));
                challenges.remove(p.get(1));
                return null;
            case "PUT mybean/3":
                return putMyBean(p.get(1), p.get(2));
            case "POST startChallenge/1":
                startChallenge(requireBody(body));
                return null;
            default:
                throw new HttpError(404, "No method " + method + " " + String.join("/", p));
        }
    }

    private JsonElement checkForUser(String email) {
        for (JsonObject player : players.values()) {
            if (email.equals(string(player, "email"))) {
                return player.deepCopy();
            }
        }
        return null;
    }

    /** Players whose display name, user name or email contains the term (any case). */
    private JsonObject friendSearch(String term) {
        String needle = term.toLowerCase(Locale.ROOT);
        JsonArray items = new JsonArray();
        for (JsonObject player : players.values()) {
            for (String field : Arrays.asList("displayName", "userName", "email")) {
                String value = string(player, field);
                if (value != null && value.toLowerCase(Locale.ROOT).contains(needle)) {
                    items.add(toFriend(player, false));
                    break;
                }
            }
        }
        return collection(items);
    }

    private JsonObject friendCollection(String playerId) {
        JsonArray items = new JsonArray();
        for (String friendId : favouritesOf(playerId)) {
            JsonObject friend = players.get(friendId);
            if (friend != null) {
                items.add(toFriend(friend, true));
            }
        }
        return collection(items);
    }

    /** The player's games, newest first; rejected invitations are left out. */
    private JsonObject challengeCollection(String playerId) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject challenge : challenges.values()) {
            if ((playerId.equals(playerIdOf(object(challenge, "p1"))) || playerId.equals(playerIdOf(object(challenge, "p2"))))
                    && status(challenge) != 9) {
                mine.add(challenge);
            }
        }
        mine.sort((a, b) -> Long.compare(longOf(b, "lastModified"), longOf(a, "lastModified")));
        JsonArray items = new JsonArray();
        for (JsonObject challenge : mine) {
            items.add(challenge.deepCopy());
        }
        return collection(items);
    }

    private JsonObject statsOf(String playerId) {
        int[] counts = stats.getOrDefault(playerId, new int[3]);
        int games = counts[0] + counts[1] + counts[2];
        JsonObject out = new JsonObject();
        out.addProperty("won", counts[0]);
        out.addProperty("lost", counts[1]);
        out.addProperty("drew", counts[2]);
        out.addProperty("percentageWins", games == 0 ? 0.0 : counts[0] * 100.0 / games);
        return out;
    }

    private void hasOfferedDraw(String challengeId, String toPlayerId, int subStatus, String displayName) throws HttpError {
        JsonObject challenge = requireChallenge(challengeId);
        gameState(challenge).addProperty("subStatus", subStatus);
        touch(challenge);
        JsonObject message = message(2, challengeId, displayName);
        message.addProperty("subStatus", subStatus);
        push(toPlayerId, message);
    }

    /** Accepting makes a pending challenge accepted (2); declining marks it rejected (9). */
    private void inviteResponse(String challengeId, boolean accepted) throws HttpError {
        JsonObject challenge = requireChallenge(challengeId);
        JsonObject state = gameState(challenge);
        if (!accepted) {
            state.addProperty("status", 9);
        } else if (status(challenge) == 0) {
            state.addProperty("status", 2);
        }
        touch(challenge);
        push(playerIdOf(object(challenge, "p1")),
                message(accepted ? 1 : 9, challengeId, string(object(challenge, "p2"), "displayName")));
    }

    /**
     * Stores the finished game and counts it once in both players' stats (result 0 white won,
     * 1 draw, 2 black won; isWhite 1 means p1 plays white); the game-over push goes to the player
     * who did not end it.
     */
    private void matchOver(JsonObject body) throws HttpError {
        String challengeId = string(body, "challengeId");
        if (challengeId == null) {
            throw new HttpError(400, "challengeId missing");
        }
        JsonObject challenge = normalise(body.deepCopy());
        gameState(challenge).addProperty("status", 4);
        touch(challenge);
        challenges.put(challengeId, challenge);
        if (!finishedChallenges.add(challengeId)) {
            return;
        }
        JsonObject state = gameState(challenge);
        int result = state.has("result") && !state.get("result").isJsonNull() ? state.get("result").getAsInt() : 1;
        boolean p1White = intOf(challenge, "isWhite", 1) == 1;
        String p1 = playerIdOf(object(challenge, "p1"));
        String p2 = playerIdOf(object(challenge, "p2"));
        String white = p1White ? p1 : p2;
        String black = p1White ? p2 : p1;
        count(white, result == 0 ? 0 : result == 2 ? 1 : 2);
        count(black, result == 2 ? 0 : result == 0 ? 1 : 2);
        String endedBy = endedBy(state, p1, p2, white, black, result);
        for (String[] pair : new String[][]{{p1, "p2"}, {p2, "p1"}}) {
            if (pair[0] != null && pair[0].equals(endedBy)) {
                continue;
            }
            JsonObject message = message(4, challengeId, string(object(challenge, pair[1]), "displayName"));
            message.addProperty("result", result);
            JsonElement subResult = state.get("subResult");
            message.add("subResult", subResult == null ? JsonNull.INSTANCE : subResult);
            if (subResult != null && !subResult.isJsonNull() && subResult.getAsInt() == 98) {
                JsonObject details = new JsonObject();
                JsonObject whitePlayer = object(challenge, p1White ? "p1" : "p2");
                JsonObject blackPlayer = object(challenge, p1White ? "p2" : "p1");
                details.addProperty("whitePlayerId", white);
                details.addProperty("whiteDisplayName", string(whitePlayer, "displayName"));
                details.addProperty("blackDisplayName", string(blackPlayer, "displayName"));
                message.add("playerDetails", details);
            }
            push(pair[0], message);
        }
    }

    /**
     * The player whose own act ended the game, who needs no push about it: who resigned (99), who
     * accepted the other's draw offer (110, drawOfferedBy 1 when p1 offered), or else who made the
     * last move (isMoveOfP1 tells who is to move). Null for a flag fall (98), which either side
     * may report.
     */
    private static String endedBy(JsonObject state, String p1, String p2, String white, String black, int result) {
        int subResult = intOf(state, "subResult", -1);
        if (subResult == 98) {
            return null;
        }
        if (subResult == 99) {
            return result == 0 ? black : white;
        }
        int p1Side = subResult == 110 ? intOf(state, "drawOfferedBy", -1) : intOf(state, "isMoveOfP1", -1);
        return p1Side == 1 ? p2 : p1Side == 0 ? p1 : null;
    }

    private void count(String playerId, int index) {
        if (playerId != null) {
            stats.computeIfAbsent(playerId, k -> new int[3])[index]++;
        }
    }

    private JsonObject saveAnonymousPlayer(String displayName, String regToken) {
        JsonObject player = new JsonObject();
        player.addProperty("playerId", newPlayerId());
        if (displayName != null) {
            player.addProperty("displayName", displayName);
        }
        players.put(string(player, "playerId"), player);
        if (regToken != null) {
            saveToken(player, regToken);
        }
        return myBean(200, player);
    }

    private void saveToken(JsonObject player, String regToken) {
        player.addProperty("regToken", regToken);
        JsonArray tokens = player.has("regTokens") && player.get("regTokens").isJsonArray()
                ? player.getAsJsonArray("regTokens") : new JsonArray();
        if (!tokens.contains(new JsonPrimitive(regToken))) {
            tokens.add(regToken);
        }
        player.add("regTokens", tokens);
    }

    /** The player with this email (a new one for an unknown email or "noemail"), updated. */
    private JsonObject saveUserDetails(String email, String displayName, String photoUrl, String regToken) {
        JsonObject player = null;
        if (!"noemail".equals(email)) {
            for (JsonObject candidate : players.values()) {
                if (email.equals(string(candidate, "email"))) {
                    player = candidate;
                }
            }
        }
        if (player == null) {
            player = new JsonObject();
            player.addProperty("playerId", newPlayerId());
            player.addProperty("email", email);
            players.put(string(player, "playerId"), player);
        }
        player.addProperty("displayName", displayName);
        if (photoUrl != null) {
            player.addProperty("photoUrl", photoUrl);
        }
        if (regToken != null) {
            saveToken(player, regToken);
        }
        return myBean(200, player);
    }

    private void sendChatMessage(String toPlayerId, String text, String challengeId, String chatKey, String from) {
        chatMessages.add(new ChatMessage(toPlayerId, text, challengeId, chatKey, from));
        JsonObject message = message(20, challengeId, from);
        message.addProperty("chatKey", chatKey);
        message.addProperty("message", text);
        push(toPlayerId, message);
    }

    /** Stores the profile's non-null fields over the stored player (a new player when unknown). */
    private JsonObject syncProfile(JsonObject profile) {
        String playerId = string(profile, "playerId");
        JsonObject player = playerId == null ? null : players.get(playerId);
        if (player == null) {
            player = new JsonObject();
            player.addProperty("playerId", playerId != null ? playerId : newPlayerId());
            players.put(string(player, "playerId"), player);
        }
        for (Map.Entry<String, JsonElement> field : profile.entrySet()) {
            if (!field.getValue().isJsonNull() && !field.getKey().equals("playerId")) {
                player.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        return myBean(200, player);
    }

    /** Saves a move's game state and tells the player whose turn it now is. */
    private void putChallengeState(String challengeId, JsonObject state) throws HttpError {
        JsonObject challenge = requireChallenge(challengeId);
        JsonObject previous = gameState(challenge);
        challenge.add("gameState", normaliseLongs(state.deepCopy(), STATE_LONGS));
        touch(challenge);
        if (status(challenge) == 4) {
            return;
        }
        int previousPly = intOf(previous, "lp", -1);
        if (intOf(state, "lp", -1) != previousPly) {
            boolean p1ToMove = intOf(state, "isMoveOfP1", 1) == 1;
            JsonObject mover = object(challenge, p1ToMove ? "p2" : "p1");
            push(playerIdOf(object(challenge, p1ToMove ? "p1" : "p2")),
                    message(2, challengeId, string(mover, "displayName")));
        }
    }

    private JsonObject putMyBean(String playerId, String displayName) {
        JsonObject player = players.get(playerId);
        if (player == null) {
            return myBean(404, null);
        }
        player.addProperty("displayName", displayName);
        return myBean(200, player);
    }

    /**
     * Stores a new or joined challenge. A pending one invites p2; one already accepted (a lobby
     * seek joined by p2) tells p1 the quick match started.
     */
    private void startChallenge(JsonObject body) throws HttpError {
        String challengeId = string(body, "challengeId");
        if (challengeId == null) {
            throw new HttpError(400, "challengeId missing");
        }
        JsonObject challenge = normalise(body.deepCopy());
        touch(challenge);
        challenges.put(challengeId, challenge);
        JsonObject p1 = object(challenge, "p1");
        JsonObject p2 = object(challenge, "p2");
        if (p2 == null) {
            return;
        }
        if (status(challenge) == 0) {
            push(playerIdOf(p2), message(0, challengeId, string(p1, "displayName")));
        } else {
            push(playerIdOf(p1), message(3, challengeId, string(p2, "displayName")));
        }
    }

    // ------------------------------------------------------------------ helpers

    private String newPlayerId() {
        String id;
        do {
            id = "player" + nextPlayerNumber++;
        } while (players.containsKey(id));
        return id;
    }

    private Set<String> favouritesOf(String playerId) {
        return favourites.computeIfAbsent(playerId, k -> new LinkedHashSet<>());
    }

    private JsonObject requireChallenge(String challengeId) throws HttpError {
        JsonObject challenge = challenges.get(challengeId);
        if (challenge == null) {
            throw new HttpError(404, "No challenge " + challengeId);
        }
        return challenge;
    }

    private JsonObject requirePlayer(String playerId) throws HttpError {
        JsonObject player = players.get(playerId);
        if (player == null) {
            throw new HttpError(404, "No player " + playerId);
        }
        return player;
    }

    private static JsonObject requireBody(JsonObject body) throws HttpError {
        if (body == null) {
            throw new HttpError(400, "Body missing");
        }
        return body;
    }

    private static String requireQuery(Map<String, String> query, String name) throws HttpError {
        String value = query.get(name);
        if (value == null) {
            throw new HttpError(400, "Required parameter " + name + " missing");
        }
        return value;
    }

    private void push(String playerId, JsonObject message) {
        if (playerId != null) {
            pushes.add(new Push(playerId, message));
        }
    }

    private static JsonObject message(int status, String challengeId, String displayName) {
        JsonObject message = new JsonObject();
        message.addProperty("status", status);
        message.addProperty("challengeId", challengeId);
        message.addProperty("displayName", displayName);
        return message;
    }

    /**
     * A Friend: isFavourite is always sent; fields the player lacks are left out, as the service
     * does (the client would read an explicit null as a non-null placeholder string).
     */
    private static JsonObject toFriend(JsonObject player, boolean favourite) {
        JsonObject friend = new JsonObject();
        String[][] fields = {{"playerId", "playerId"}, {"displayName", "displayName"},
                {"userName", "userName"}, {"profilePic", "photoUrl"}};
        for (String[] field : fields) {
            String value = string(player, field[1]);
            if (value != null) {
                friend.addProperty(field[0], value);
            }
        }
        friend.addProperty("isFavourite", favourite);
        return friend;
    }

    /** A MyBean: status is always sent. */
    private static JsonObject myBean(int status, JsonObject player) {
        JsonObject bean = new JsonObject();
        bean.addProperty("status", status);
        if (player != null) {
            bean.add("player", player.deepCopy());
        }
        return bean;
    }

    private static JsonObject collection(JsonArray items) {
        JsonObject collection = new JsonObject();
        collection.add("items", items);
        return collection;
    }

    /** Long fields of a Challenge (and its clock and state) as JSON strings. */
    private static JsonObject normalise(JsonObject challenge) {
        normaliseLongs(challenge, CHALLENGE_LONGS);
        if (object(challenge, "clock") != null) {
            normaliseLongs(object(challenge, "clock"), CLOCK_LONGS);
        }
        if (object(challenge, "gameState") != null) {
            normaliseLongs(object(challenge, "gameState"), STATE_LONGS);
        }
        return challenge;
    }

    private static JsonObject normaliseLongs(JsonObject object, List<String> fields) {
        for (String field : fields) {
            JsonElement value = object.get(field);
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                object.addProperty(field, String.valueOf(value.getAsLong()));
            }
        }
        return object;
    }

    private static void touch(JsonObject challenge) {
        challenge.addProperty("lastModified", String.valueOf(System.currentTimeMillis()));
    }

    private static JsonObject gameState(JsonObject challenge) {
        JsonObject state = object(challenge, "gameState");
        if (state == null) {
            state = new JsonObject();
            challenge.add("gameState", state);
        }
        return state;
    }

    private static int status(JsonObject challenge) {
        return intOf(gameState(challenge), "status", 0);
    }

    private static JsonObject object(JsonObject parent, String field) {
        if (parent == null) {
            return null;
        }
        JsonElement value = parent.get(field);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static String string(JsonObject object, String field) {
        if (object == null) {
            return null;
        }
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String playerIdOf(JsonObject player) {
        return string(player, "playerId");
    }

    private static int intOf(JsonObject object, String field, int fallback) {
        JsonElement value = object == null ? null : object.get(field);
        return value == null || value.isJsonNull() ? fallback : value.getAsInt();
    }

    private static long longOf(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? 0 : value.getAsLong();
    }
}
