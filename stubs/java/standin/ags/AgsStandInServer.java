/*
 * STAND-IN for the studio's "AGS" game server, which can't be had here. A plain HTTP/JSON server on
 * loopback with in-memory state (gone when it stops), answering the paths AgsApiClient calls:
 * email code and Google sign-in, cloud progress, matches, leaderboard spotlight, champion message,
 * referrals and retention. No mail is sent: each sign-in code is written to this server's log
 * (System.out), and lastCode(email) is that log's in-process view for tests.
 * Run: java -cp <classes>:<android-all jar, for org.json> standin.ags.AgsStandInServer [port]  (default 8787)
 * In-process: AgsStandInServer.start(port) / AgsStandInServer.stop().
 */
package standin.ags;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AgsStandInServer {

    static final int REFERRER_BONUS = 100;
    static final int REFEREE_BONUS = 50;

    private static volatile AgsStandInServer running;

    private static final class User {
        String id, email, username, referralCode;
        int gameCoins, referralsCount, saveVersion;
        boolean claimedReferral;
        JSONObject saveData;
    }

    private static final class Match {
        String userId, token;
        boolean submitted;
    }

    /** Thrown by handlers; becomes a non-2xx reply with {"message": ...}. */
    private static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();          // access token -> user id
    private final Map<String, String> pendingCodes = new HashMap<>();    // email -> code not yet used
    private final Map<String, String> issuedCodes = new HashMap<>();     // email -> last code logged
    private final Map<String, Match> matches = new HashMap<>();
    /** Period key (D2025-01-31, M2025-01, Y2025) -> user id -> best score, in order of first entry. */
    private final Map<String, Map<String, Integer>> scores = new HashMap<>();
    private final Map<String, String> championMessages = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> retentionEvents = new ArrayList<>();
    private final List<JSONObject> retentionSyncs = new ArrayList<>();
    private int nextId = 1;

    private AgsStandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
    }

    /** Starts a fresh server (empty state) on loopback at port, stopping one already running. */
    public static synchronized void start(int port) throws IOException {
        stop();
        running = new AgsStandInServer(port);
        running.http.start();
        log("listening on http://127.0.0.1:" + port);
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.http.stop(0);
        running = null;
    }

    /** The log's in-process view: the last sign-in code logged for email, or null. */
    public static String lastCode(String email) {
        AgsStandInServer s = running;
        if (s == null || email == null) return null;
        synchronized (s) { return s.issuedCodes.get(email.trim().toLowerCase()); }
    }

    /** For tests: a copy of what the server kept, "events", "syncs" (retention) or "reports" (champion message). */
    public static List<JSONObject> kept(String list) {
        AgsStandInServer s = running;
        if (s == null) return new ArrayList<>();
        synchronized (s) {
            return new ArrayList<>("events".equals(list) ? s.retentionEvents : "syncs".equals(list) ? s.retentionSyncs : s.reports);
        }
    }

    private static void log(String line) {
        System.out.println("[AGS stand-in] " + line);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            out = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body,
                    ex.getRequestHeaders().getFirst("Authorization")).toString();
        } catch (Fail f) {
            status = f.status;
            out = JSONObject.quote(f.getMessage());
        } catch (Exception e) {
            status = 400;
            out = JSONObject.quote("Bad request: " + e.getMessage());
        }
        if (status != 200) out = "{\"message\":" + out + "}";
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private JSONObject route(String method, String path, Map<String, String> q, JSONObject body, String auth) throws Exception {
        String[] seg = path.split("/");
        if ("POST".equals(method)) {
            switch (path) {
                case "/auth/register": return register(body);
                case "/auth/login": return login(body);
                case "/auth/verify": return verify(body);
                case "/auth/google": return google(body);
                case "/matches/brikko/start": return startMatch(user(auth));
                case "/leaderboards/brikko/champion-message": return setChampionMessage(user(auth), body);
                case "/leaderboards/brikko/report-message": return reportMessage(body);
                case "/users/me/referral/claim": return claimReferral(user(auth), body);
                case "/retention/event": retentionEvents.add(body); return new JSONObject().put("accepted", true);
                case "/retention/sync": retentionSyncs.add(body); return new JSONObject().put("accepted", true);
                default:
                    if (seg.length == 4 && "matches".equals(seg[1]) && "submit".equals(seg[3])) return submitMatch(user(auth), seg[2], body);
            }
        } else if ("GET".equals(method)) {
            switch (path) {
                case "/games/brikko/progress": return progress(user(auth));
                case "/leaderboards/brikko/spotlight": return spotlight(q);
                case "/users/me/referral": return referral(user(auth));
            }
        } else if ("PUT".equals(method) && "/games/brikko/progress".equals(path)) {
            return saveProgress(user(auth), body);
        }
        throw new Fail(404, "Not found: " + method + " " + path);
    }

    // ---- accounts ----

    private JSONObject register(JSONObject body) throws Exception {
        String email = email(body);
        if (usersByEmail.containsKey(email)) throw new Fail(409, "An account with this email already exists");
        String name = body.optString("username", "").trim();
        createUser(email, name.isEmpty() ? email.split("@")[0] : name);
        issueCode(email);
        return new JSONObject().put("message", "Account created, code sent").put("email", email);
    }

    private JSONObject login(JSONObject body) throws Exception {
        String email = email(body);
        if (!usersByEmail.containsKey(email)) throw new Fail(404, "No account found for this email");
        issueCode(email);
        return new JSONObject().put("message", "Code sent").put("email", email);
    }

    private JSONObject verify(JSONObject body) throws Exception {
        String email = email(body);
        String code = pendingCodes.get(email);
        User u = usersByEmail.get(email);
        if (u == null || code == null || !code.equals(body.optString("code", "").trim())) {
            throw new Fail(401, "Invalid or expired code");
        }
        pendingCodes.remove(email);
        return session(u);
    }

    /** Takes email, name and sub from the id token's payload; its signature is not checked. */
    private JSONObject google(JSONObject body) throws Exception {
        JSONObject claims;
        try {
            String[] parts = body.optString("idToken", "").split("\\.");
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Fail(400, "Invalid Google id token");
        }
        String email = claims.optString("email", "").trim().toLowerCase();
        if (!email.contains("@")) throw new Fail(400, "Google id token has no email");
        User u = usersByEmail.get(email);
        if (u == null) {
            String name = claims.optString("name", "").trim();
            u = createUser(email, name.isEmpty() ? email.split("@")[0] : name);
            log("Google account " + claims.optString("sub", "") + " joined as " + u.id);
        }
        return session(u);
    }

    private static String email(JSONObject body) throws Fail {
        String email = body.optString("email", "").trim().toLowerCase();
        if (!email.contains("@")) throw new Fail(400, "Enter a valid email");
        return email;
    }

    private User createUser(String email, String username) {
        User u = new User();
        u.id = "usr_" + (nextId++);
        u.email = email;
        u.username = username;
        u.referralCode = referralCode(email, u.id);
        usersByEmail.put(email, u);
        usersById.put(u.id, u);
        return u;
    }

    private void issueCode(String email) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        pendingCodes.put(email, code);
        issuedCodes.put(email, code);
        log("sign-in code for " + email + ": " + code);
    }

    private JSONObject session(User u) throws Exception {
        String access = "ags_" + UUID.randomUUID();
        tokens.put(access, u.id);
        return new JSONObject()
                .put("tokens", new JSONObject().put("accessToken", access).put("refreshToken", "agsr_" + UUID.randomUUID()))
                .put("user", new JSONObject().put("id", u.id).put("email", u.email).put("username", u.username));
    }

    private User user(String auth) throws Fail {
        String id = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (id == null) throw new Fail(401, "Not signed in");
        return usersById.get(id);
    }

    // ---- cloud progress ----

    private JSONObject progress(User u) throws Exception {
        return new JSONObject().put("saveVersion", u.saveVersion).put("gameCoins", u.gameCoins).putOpt("saveData", u.saveData);
    }

    /**
     * Stores the save and bumps its version when the client's baseVersion is the stored one (or
     * nothing is stored yet). A stale client keeps the newer stored save and gets it back to merge.
     */
    private JSONObject saveProgress(User u, JSONObject body) throws Exception {
        JSONObject save = body.optJSONObject("saveData");
        if (save == null) throw new Fail(400, "saveData is required");
        if (u.saveVersion == 0 || body.optInt("baseVersion", 0) == u.saveVersion) {
            u.saveData = save;
            u.saveVersion++;
        } else {
            log("stale save from " + u.id + " (base " + body.optInt("baseVersion", 0) + ", stored " + u.saveVersion + ")");
        }
        return progress(u);
    }

    // ---- matches and leaderboards ----

    private JSONObject startMatch(User u) throws Exception {
        String id = "m" + (nextId++);
        Match m = new Match();
        m.userId = u.id;
        m.token = UUID.randomUUID().toString();
        matches.put(id, m);
        return new JSONObject().put("matchId", id).put("matchToken", m.token);
    }

    private JSONObject submitMatch(User u, String matchId, JSONObject body) throws Exception {
        Match m = matches.get(matchId);
        if (m == null) throw new Fail(404, "Match not found");
        if (!m.userId.equals(u.id) || !m.token.equals(body.optString("matchToken", ""))) throw new Fail(403, "Invalid match token");
        if (m.submitted) throw new Fail(409, "Match already submitted");
        m.submitted = true;
        int score = Math.max(0, body.optInt("score", 0));
        for (String period : new String[] {"DAILY", "MONTHLY", "YEARLY"}) {
            Map<String, Integer> board = scores.computeIfAbsent(periodKey(period), k -> new LinkedHashMap<>());
            board.merge(u.id, score, Math::max);
        }
        return new JSONObject().put("matchId", matchId).put("score", score).put("accepted", true);
    }

    private static String periodKey(String period) throws Fail {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        switch (period == null ? "" : period.toUpperCase()) {
            case "DAILY": return "D" + today;
            case "MONTHLY": return "M" + today.toString().substring(0, 7);
            case "YEARLY": return "Y" + today.getYear();
            default: throw new Fail(400, "Unknown period: " + period);
        }
    }

    /** Rows of the period's board, best first (ties keep the order they were first reached). */
    private List<Map.Entry<String, Integer>> ranking(String key) {
        List<Map.Entry<String, Integer>> rows = new ArrayList<>(scores.getOrDefault(key, new LinkedHashMap<>()).entrySet());
        rows.sort((a, b) -> b.getValue() - a.getValue());
        return rows;
    }

    private JSONObject spotlight(Map<String, String> q) throws Exception {
        String key = periodKey(q.getOrDefault("period", "DAILY"));
        String me = q.getOrDefault("userId", "");
        List<Map.Entry<String, Integer>> rows = ranking(key);
        JSONObject out = new JSONObject().put("period", q.getOrDefault("period", "DAILY").toUpperCase()).put("totalPlayers", rows.size());
        JSONArray top10 = new JSONArray();
        int myIndex = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getKey().equals(me)) myIndex = i;
            if (i < 10) {
                top10.put(new JSONObject().put("rank", i + 1).put("username", usersById.get(rows.get(i).getKey()).username)
                        .put("score", rows.get(i).getValue()).put("isCurrentUser", rows.get(i).getKey().equals(me)));
            }
        }
        out.put("top10", top10);
        if (!rows.isEmpty()) {
            Map.Entry<String, Integer> first = rows.get(0);
            out.put("champion", new JSONObject().put("username", usersById.get(first.getKey()).username)
                    .put("score", first.getValue()).putOpt("message", championMessages.get(key))
                    .put("canEdit", first.getKey().equals(me)));
        }
        // Someone not on the board is placed by the local score they sent, after any ties.
        int myScore = myIndex >= 0 ? rows.get(myIndex).getValue() : parseInt(q.get("localScore"));
        int rank = myIndex + 1;
        if (myIndex < 0) {
            rank = 1;
            for (Map.Entry<String, Integer> r : rows) if (r.getValue() >= myScore) rank++;
        }
        int toTop10 = rank <= 10 ? 0 : rows.get(9).getValue() - myScore + 1;
        out.put("myRank", new JSONObject().put("rank", rank).put("score", myScore)
                .put("inTop10", rank <= 10).put("pointsToTop10", Math.max(0, toTop10)));
        return out;
    }

    private JSONObject setChampionMessage(User u, JSONObject body) throws Exception {
        String key = periodKey(body.optString("period", "DAILY"));
        List<Map.Entry<String, Integer>> rows = ranking(key);
        if (rows.isEmpty() || !rows.get(0).getKey().equals(u.id)) throw new Fail(403, "Only the current champion can set this message");
        String message = body.optString("message", "").trim();
        championMessages.put(key, message);
        return new JSONObject().put("period", body.optString("period", "DAILY")).put("message", message);
    }

    private JSONObject reportMessage(JSONObject body) throws Exception {
        String key = periodKey(body.optString("period", "DAILY"));
        reports.add(new JSONObject().put("period", key).put("reason", body.optString("reason", ""))
                .putOpt("message", championMessages.get(key)));
        log("champion message reported for " + key + ": " + body.optString("reason", ""));
        return new JSONObject().put("reported", true);
    }

    // ---- referrals ----

    private JSONObject referral(User u) throws Exception {
        return new JSONObject().put("referralCode", u.referralCode).put("referralsCount", u.referralsCount)
                .put("alreadyClaimed", u.claimedReferral)
                .put("referrerBonusCoins", REFERRER_BONUS).put("refereeBonusCoins", REFEREE_BONUS);
    }

    private JSONObject claimReferral(User u, JSONObject body) throws Exception {
        String code = body.optString("code", "").trim().toUpperCase().replaceAll("[^A-Z0-9]", "");
        User inviter = null;
        for (User other : usersById.values()) if (other.referralCode.equals(code)) inviter = other;
        if (inviter == null) throw new Fail(404, "Invite code not found");
        if (inviter == u) throw new Fail(400, "You cannot invite yourself!");
        if (u.claimedReferral) throw new Fail(409, "You already redeemed an invite");
        u.claimedReferral = true;
        u.gameCoins += REFEREE_BONUS;
        inviter.gameCoins += REFERRER_BONUS;
        inviter.referralsCount++;
        return new JSONObject().put("coinsAwarded", REFEREE_BONUS).put("gameCoins", u.gameCoins);
    }

    /** Same code as the client derives (AgsApiClient.getReferralCode), so both always agree. */
    private static String referralCode(String email, String userId) {
        try {
            String prefix = email.split("@")[0].toUpperCase().replaceAll("[^A-Z0-9]", "");
            if (prefix.length() > 6) prefix = prefix.substring(0, 6);
            while (prefix.length() < 3) prefix += "X";
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((userId + ":" + email.toLowerCase()).getBytes(StandardCharsets.UTF_8));
            long value = (((hash[0] & 0xFFL) << 24) | ((hash[1] & 0xFFL) << 16) | ((hash[2] & 0xFFL) << 8) | (hash[3] & 0xFFL));
            String suffix = Long.toString(value % 1679616L, 36).toUpperCase();
            while (suffix.length() < 4) suffix = "0" + suffix;
            return prefix + suffix;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int parseInt(String s) {
        try { return Math.max(0, Integer.parseInt(s)); } catch (Exception e) { return 0; }
    }
}
