/*
 * Keeps a player's account session and cloud progress, and talks to a JSON web API over
 * HttpURLConnection. Public methods either read cached state from memory and SharedPreferences, or
 * queue work on one background thread. There the blocking request helper runs, and its result
 * comes back on the main thread through ApiCallback. Login methods fill the token and account
 * fields, and isOnlineSession then gates the online-only calls. A session whose token starts with
 * the offline prefix counts as logged in but not as online. Sync timing rests on lastSyncMs and
 * the dirty flag: savePendingSnapshot sets the flag and syncGameProgress clears it.
 */
package com.zentavel.brikko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One instance owns the session fields, and every network call goes through its single-thread
 * executor, so requests run one at a time in the order they were queued.
 */
public class AgsApiClient {

    /**
     * Both methods are called on the main looper through postSuccess and postError, never on the
     * executor thread, and callers may pass null where no reply is needed.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject data);
        void onError(String message);
    }

    /**
     * Backing store for every cached value; key prefixes keep the session, referral and spotlight
     * data apart within this one preferences object.
     */
    private final SharedPreferences prefs;
    /**
     * A single worker keeps requests in order, so the progress fetch inside saveAuthSession
     * finishes before any later queued sync starts.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These fields are volatile because the executor thread writes them while the main thread
     * reads them through the getters.
     */
    private volatile String serverUrl;
    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile String accountEmail;
    private volatile String accountUsername;
    private volatile String accountUserId;
    /**
     * Coin balance last reported by the server; it is only updated from progress responses and
     * never counted locally.
     */
    private volatile int cloudCoins;
    /**
     * Server save version from the last successful sync; 0 means none is known yet, so
     * syncGameProgress sends no baseVersion.
     */
    private volatile int saveVersion;
    private volatile long lastSyncMs;
    /**
     * True while local progress has changed since the last successful sync; it is persisted so the
     * state survives a restart.
     */
    private volatile boolean cloudDirty;

    /**
     * Restores the session and sync state from prefs; missing keys give empty strings, zeros and
     * false, which leaves isLoggedIn false on first launch. The server URL always starts from the
     * built-in default.
     */
    public AgsApiClient(SharedPreferences prefs) {
        this.prefs = prefs;
        this.serverUrl = "https://api.studio.example";
        this.accessToken = prefs.getString("ags_access_token", "");
        this.refreshToken = prefs.getString("ags_refresh_token", "");
        this.accountEmail = prefs.getString("ags_email", "");
        this.accountUsername = prefs.getString("ags_username", "");
        this.accountUserId = prefs.getString("ags_user_id", "");
        this.cloudCoins = prefs.getInt("ags_cloud_coins", 0);
        this.saveVersion = prefs.getInt("ags_save_version", 0);
        this.lastSyncMs = prefs.getLong("ags_last_sync_ms", 0L);
        this.cloudDirty = prefs.getBoolean("ags_cloud_dirty", false);
    }

    public SharedPreferences getPrefs() { return prefs; }
    public String getServerUrl() { return serverUrl; }
    public String getEmail() { return accountEmail; }
    public String getUsername() { return accountUsername; }
    public String getUserId() { return accountUserId; }
    public int getCloudCoins() { return cloudCoins; }
    public boolean isCloudDirty() { return cloudDirty; }
    /**
     * Both a token and an email are required, so a response that gave a token but no email does
     * not count as a login.
     */
    public boolean isLoggedIn() { return accessToken != null && !accessToken.isEmpty() && accountEmail != null && !accountEmail.isEmpty(); }

    /**
     * Sessions stored by saveOfflineGoogleSession carry the offline_google_ token prefix and are
     * excluded here, which blocks every call that needs the server to accept the token.
     */
    public boolean isOnlineSession() {
        return isLoggedIn() && !accessToken.startsWith("offline_google_");
    }

    /**
     * Dirty progress is pushed after 10 minutes, while clean state is refreshed only after 6
     * hours. Example: dirty with the last sync 12 minutes ago gives age 720000 ms, which is over
     * 600000, so the result is true. A client that never synced has lastSyncMs 0 and always
     * qualifies.
     */
    public boolean shouldAutoSyncOnLaunch() {
        if (!isOnlineSession()) return false;
        long age = System.currentTimeMillis() - lastSyncMs;
        return cloudDirty ? age > 10 * 60 * 1000L : age > 6 * 60 * 60 * 1000L;
    }

    /**
     * Stricter than the launch check: it needs dirty progress and a last sync over 5 minutes old,
     * so a dirty state synced 4 minutes ago returns false.
     */
    public boolean shouldFlushOnStop() {
        return isOnlineSession() && cloudDirty && System.currentTimeMillis() - lastSyncMs > 5 * 60 * 1000L;
    }

    /**
     * Only stores the snapshot locally and sends nothing. A null snapshot is ignored, and
     * markDirty false leaves the dirty flag as it was rather than clearing it.
     */
    public void savePendingSnapshot(JSONObject snapshot, boolean markDirty) {
        if (snapshot == null) return;
        synchronized (prefs) {
            SharedPreferences.Editor e = prefs.edit().putString("ags_pending_snapshot", snapshot.toString());
            if (markDirty) {
                cloudDirty = true;
                e.putBoolean("ags_cloud_dirty", true);
            }
            e.apply();
        }
    }

    public void setServerUrl(String url) {
        if (url == null || url.trim().isEmpty()) return;
        serverUrl = url.trim().replaceAll("/+$", "");
        prefs.edit().putString("ags_server_url", serverUrl).apply();
    }

    /**
     * Points to the dashboard for an online session and to the auth page otherwise, which includes
     * offline sessions.
     */
    public String getWebProfileUrl() {
        return "https://studio.example" + (isOnlineSession() ? "/dashboard" : "/auth");
    }

    /**
     * The bonus values default to 100 and 50 until fetchReferralInfo stores the server's figures.
     */
    public int getReferrerBonus() { return prefs.getInt("ags_ref_inviter_bonus", 100); }
    public int getRefereeBonus() { return prefs.getInt("ags_ref_claimer_bonus", 50); }
    public int getReferralsCount() { return prefs.getInt("ags_referrals_count", 0); }
    public boolean isReferralClaimed() { return prefs.getBoolean("ags_ref_claimed", false); }

    /**
     * A stored code, whether generated here or received from the server, always wins. Otherwise a
     * code is derived and cached, but only once logged in, so a logged-out caller gets an empty
     * string.
     */
    public String getReferralCode() {
        String stored = prefs.getString("ags_referral_code", "");
        if (!stored.isEmpty()) return stored;
        if (!isLoggedIn()) return "";
        String code = generateEmailCode(accountEmail, accountUserId);
        prefs.edit().putString("ags_referral_code", code).apply();
        return code;
    }

    // Builds a code from the e-mail's local part (3-6 chars) plus a 4-char base-36 hash of "userId:email".
    private static String generateEmailCode(String email, String userId) {
        try {
            // Takes the part before the first @, or the whole string if there is none; a null
            // email falls back to PLAYER.
            String prefix = email != null && email.contains("@") ? email.split("@")[0] : (email != null ? email : "PLAYER");
            prefix = prefix.toUpperCase().replaceAll("[^A-Z0-9]", "");
            if (prefix.length() > 6) prefix = prefix.substring(0, 6);
            while (prefix.length() < 3) prefix += "X";
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The id and the lower-cased email feed the hash, so the same account always yields
            // the same suffix whatever the email's case.
            byte[] hash = digest.digest(((userId != null ? userId : "") + ":" + (email != null ? email.toLowerCase() : ""))
                    .getBytes(StandardCharsets.UTF_8));
            ByteBuffer bb = ByteBuffer.wrap(hash, 0, 4);
            // The first four hash bytes form a big-endian int; masking with 0xFFFFFFFFL reads it
            // as unsigned, so the remainder below is never negative.
            long value = bb.getInt() & 0xFFFFFFFFL;
            // 1679616 is 36 to the fourth power, which caps the suffix at four base-36 digits; a
            // value of 35 becomes "Z" and is left-padded to "000Z".
            String suffix = Long.toString(value % 1679616L, 36).toUpperCase();
            while (suffix.length() < 4) suffix = "0" + suffix;
            String code = prefix + suffix;
            return code.length() > 12 ? code.substring(0, 12) : code;
        } catch (Throwable t) {
            return "BRIKKOPLAY";
        }
    }

    /**
     * Does nothing, not even a callback, when there is no online session. On success the server's
     * referral figures overwrite the cached ones, and absent fields fall back to the local code
     * and the default count and bonuses.
     */
    public void fetchReferralInfo(final ApiCallback cb) {
        if (!isOnlineSession()) return;
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject data = request("GET", "/users/me/referral", null, true);
                    prefs.edit()
                            .putString("ags_referral_code", data.optString("referralCode", getReferralCode()))
                            .putInt("ags_referrals_count", data.optInt("referralsCount", 0))
                            .putBoolean("ags_ref_claimed", data.optBoolean("alreadyClaimed", false))
                            .putInt("ags_ref_inviter_bonus", data.optInt("referrerBonusCoins", 100))
                            .putInt("ags_ref_claimer_bonus", data.optInt("refereeBonusCoins", 50))
                            .apply();
                    postSuccess(cb, data);
                } catch (Exception ex) {
                    postError(cb, ex.getMessage());
                }
            }
        });
    }

    /**
     * Validation runs on the calling thread and reports failures through the callback, which still
     * arrives on the main thread.
     */
    public void claimReferralCode(final String code, final String gameSlug, final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Connect online to redeem invite codes");
            return;
        }
        String clean = "";
        if (code != null) {
            // Upper-cases the input, then strips everything but letters and digits, so " ab-12 cd
            // " becomes "AB12CD"; a null code stays empty and fails the length check.
            clean = code.trim().toUpperCase().replaceAll("[^A-Z0-9]", "");
        }
        // Fewer than four characters is rejected before any request is made.
        if (clean.length() < 4) {
            postError(cb, "Enter a valid invite code");
            return;
        }
        String own = getReferralCode();
        // Compares against this device's own code so a self-invite never reaches the server; an
        // empty own code skips the check.
        if (!own.isEmpty() && clean.equalsIgnoreCase(own)) {
            postError(cb, "You cannot invite yourself!");
            return;
        }
        final String cleaned = clean;
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("code", cleaned);
                    if (gameSlug != null && !gameSlug.isEmpty()) payload.put("gameSlug", gameSlug);
                    JSONObject data = request("POST", "/users/me/referral/claim", payload, true);
                    // The claimed flag is set only after the server accepts, and it then disables
                    // the input in the invite dialog.
                    prefs.edit().putBoolean("ags_ref_claimed", true).apply();
                    postSuccess(cb, data);
                } catch (Exception ex) {
                    postError(cb, ex.getMessage());
                }
            }
        });
    }

    /**
     * Must run on a UI thread because it builds and shows a dialog. The referral refresh starts
     * without a callback and finishes later, so the text shows whatever figures prefs held when
     * the dialog opened.
     */
    public void showInviteAndProfileDialog(final Context ctx, final String gameSlug, final String gameTitle, final ApiCallback onClaimedCb) {
        fetchReferralInfo(null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("Invite Friends & Web Profile");
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 12);
        TextView info = new TextView(ctx);
        info.setText("YOUR INVITE CODE: " + getReferralCode()
                + "\nShare to earn +" + getReferrerBonus() + " AGS per friend (friend gets +" + getRefereeBonus() + " AGS)."
                + "\nFriends invited: " + getReferralsCount());
        info.setTextColor(Color.rgb(110, 231, 183));
        info.setPadding(0, 0, 0, 20);
        layout.addView(info);
        final EditText codeIn = new EditText(ctx);
        // Once an invite is redeemed, the field is disabled and its hint says so.
        codeIn.setHint(isReferralClaimed() ? "Friend invite already redeemed ✓" : "Enter friend's invite code");
        codeIn.setEnabled(!isReferralClaimed());
        codeIn.setTextColor(Color.WHITE);
        codeIn.setHintTextColor(Color.GRAY);
        codeIn.setSingleLine(true);
        layout.addView(codeIn);
        builder.setView(layout);
        builder.setPositiveButton("CLAIM CODE", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // The flag is checked again on click because the background refresh can set
                // alreadyClaimed after the dialog was built.
                if (isReferralClaimed()) return;
                String input = codeIn.getText().toString().trim().toUpperCase();
                claimReferralCode(input, gameSlug, new ApiCallback() {
                    @Override public void onSuccess(JSONObject data) {
                        // Shows the coins the server awarded, or the cached referee bonus if the
                        // response omits them.
                        int bonus = data.optInt("coinsAwarded", getRefereeBonus());
                        Toast.makeText(ctx, "+" + bonus + " AGS claimed!", Toast.LENGTH_LONG).show();
                        if (onClaimedCb != null) onClaimedCb.onSuccess(data);
                    }
                    @Override public void onError(String message) {
                        Toast.makeText(ctx, message != null ? message : "Invite failed", Toast.LENGTH_LONG).show();
                        if (onClaimedCb != null) onClaimedCb.onError(message);
                    }
                });
            }
        });
        builder.setNeutralButton("SHARE INVITE", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                try {
                    String code = getReferralCode();
                    String share = "Can you beat my score in " + gameTitle + "? Use my invite code " + code
                            + " for +" + getRefereeBonus() + " bonus AGS! " + getWebProfileUrl();
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, gameTitle + " — Invite " + code);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                    Intent chooser = Intent.createChooser(sendIntent, "Share Invite Code");
                    // NEW_TASK lets the chooser start from a non-activity context; any failure to
                    // launch is swallowed.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(chooser);
                } catch (Throwable ignored) {}
            }
        });
        builder.setNegativeButton("WEB PROFILE", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                try {
                    // Opens the same URL getWebProfileUrl picks, so offline sessions land on the
                    // auth page; launch failures are swallowed.
                    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(getWebProfileUrl()));
                    web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(web);
                } catch (Throwable ignored) {}
            }
        });
        builder.show();
    }

    /**
     * Clears the identity, tokens and the account's cloud coins, save version, sync time and
     * referral data; the dirty flag and cached spotlights stay in memory and prefs.
     */
    public void signOut() {
        accessToken = "";
        refreshToken = "";
        accountEmail = "";
        accountUsername = "";
        accountUserId = "";
        cloudCoins = 0;
        saveVersion = 0;
        lastSyncMs = 0L;
        prefs.edit()
                .remove("ags_access_token")
                .remove("ags_refresh_token")
                .remove("ags_email")
                .remove("ags_username")
                .remove("ags_user_id")
                .remove("ags_cloud_coins")
                .remove("ags_save_version")
                .remove("ags_last_sync_ms")
                .remove("ags_referral_code")
                .remove("ags_ref_claimed")
                .remove("ags_referrals_count")
                .remove("ags_ref_claimer_bonus")
                .remove("ags_ref_inviter_bonus")
                .apply();
    }

    /**
     * Only asks the server to create the account and stores no session, so logging in still goes
     * through verifyOtpAndConnect. A null email or username throws inside the task and is reported
     * through onError.
     */
    public void requestRegister(final String email, final String username, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email.trim());
                    body.put("username", username.trim());
                    JSONObject data = request("POST", "/auth/register", body, false);
                    postSuccess(cb, data);
                } catch (Exception ex) {
                    postError(cb, ex.getMessage());
                }
            }
        });
    }

    /**
     * Asks the server to send a login code for the email; the session is stored only later, by
     * verifyOtpAndConnect.
     */
    public void requestLoginOtp(final String email, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email.trim());
                    JSONObject data = request("POST", "/auth/login", body, false);
                    postSuccess(cb, data);
                } catch (Exception ex) {
                    postError(cb, ex.getMessage());
                }
            }
        });
    }

    /**
     * On success the tokens and account are saved, and then a progress fetch runs on this same
     * worker before the callback is posted.
     */
    public void verifyOtpAndConnect(final String email, final String code, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email.trim());
                    body.put("code", code.trim());
                    body.put("clientType", "ANDROID");
                    JSONObject data = request("POST", "/auth/verify", body, false);
                    saveAuthSession(data, email.trim());
                    postSuccess(cb, data);
                } catch (Exception ex) {
                    postError(cb, ex.getMessage());
                }
            }
        });
    }

    /**
     * Passes an empty fallback email, so the account email comes only from the server's user
     * object.
     */
    public void loginWithGoogleIdToken(final String idToken, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("idToken", idToken);
                    body.put("clientType", "ANDROID");
                    JSONObject data = request("POST", "/auth/google", body, false);
                    saveAuthSession(data, "");
                    postSuccess(cb, data);
                } catch (Exception ex) {
                    postError(cb, ex.getMessage());
                }
            }
        });
    }

    public JSONObject saveOfflineGoogleSession(String email, String username, String userId) {
        String cleanEmail = email != null ? email.trim() : "";
        String cleanName = username != null && !username.trim().isEmpty()
                ? username.trim()
                : (cleanEmail.contains("@") ? cleanEmail.split("@")[0] : "Player");
        String cleanId = userId != null && !userId.trim().isEmpty() ? userId.trim() : "google_local";
        accessToken = "offline_google_" + cleanId;
        refreshToken = "";
        accountEmail = cleanEmail;
        accountUsername = cleanName;
        accountUserId = cleanId;
        prefs.edit()
                .putString("ags_access_token", accessToken)
                .putString("ags_refresh_token", refreshToken)
                .putString("ags_email", accountEmail)
                .putString("ags_username", accountUsername)
                .putString("ags_user_id", accountUserId)
                .apply();
        // The returned object mirrors the server's login shape: a user object plus an offline
        // marker.
        JSONObject out = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("id", accountUserId);
            user.put("email", accountEmail);
            user.put("username", accountUsername);
            out.put("user", user);
            out.put("offline", true);
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Runs on the executor thread. Tokens are read from a nested tokens object if one is present,
     * else from the top level, and missing ones become empty strings.
     */
    private void saveAuthSession(JSONObject data, String fallbackEmail) {
        JSONObject tokens = data.optJSONObject("tokens");
        if (tokens != null) {
            accessToken = tokens.optString("accessToken", "");
            refreshToken = tokens.optString("refreshToken", "");
        } else {
            accessToken = data.optString("accessToken", "");
            refreshToken = data.optString("refreshToken", "");
        }
        JSONObject user = data.optJSONObject("user");
        if (user != null) {
            accountUserId = user.optString("id", "");
            accountEmail = user.optString("email", fallbackEmail);
            // When the user object has no username, the fallback email's local part is used, or
            // Player if that email has no @.
            accountUsername = user.optString("username", fallbackEmail.contains("@") ? fallbackEmail.split("@")[0] : "Player");
        } else if (!fallbackEmail.isEmpty()) {
            accountEmail = fallbackEmail;
            accountUsername = fallbackEmail.split("@")[0];
        }
        prefs.edit()
                .putString("ags_access_token", accessToken)
                .putString("ags_refresh_token", refreshToken)
                .putString("ags_email", accountEmail)
                .putString("ags_username", accountUsername)
                .putString("ags_user_id", accountUserId)
                .apply();
        // The progress fetch uses the freshly stored token. A failure leaves the coins unchanged
        // and does not fail the login. On success cloudCoins is added to data, which the caller
        // then passes to onSuccess.
        try {
            JSONObject progress = request("GET", "/games/brikko/progress", null, true);
            cloudCoins = progress.optInt("gameCoins", 0);
            prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
            data.put("cloudCoins", cloudCoins);
        } catch (Exception ignored) {}
    }

    /**
     * Offline sessions get an immediate error, and the dirty flag stays set. The snapshot's
     * highScore is sent as bestScore, with missing values defaulting to stage 1 and score 0.
     */
    public void syncGameProgress(final String gameSlug, final JSONObject snapshot, final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Offline mode — saved locally");
            return;
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("unlockedStage", snapshot.optInt("unlockedStage", 1));
                    body.put("bestScore", snapshot.optInt("highScore", 0));
                    // baseVersion is sent only once a save version is known from an earlier sync.
                    if (saveVersion > 0) body.put("baseVersion", saveVersion);
                    body.put("saveData", snapshot);
                    JSONObject data = request("PUT", "/games/" + gameSlug + "/progress", body, true);
                    // Any field the response omits keeps its current value.
                    int nextCoins = data.optInt("gameCoins", cloudCoins);
                    int nextVersion = data.optInt("saveVersion", saveVersion);
                    long now = System.currentTimeMillis();
                    cloudCoins = nextCoins;
                    saveVersion = nextVersion;
                    lastSyncMs = now;
                    synchronized (prefs) {
                        // The dirty flag is cleared only here, after the server accepted the save,
                        // and only while the pending snapshot is still the one sent, so progress
                        // saved during the request stays dirty.
                        if (snapshot.toString().equals(prefs.getString("ags_pending_snapshot", ""))) cloudDirty = false;
                        prefs.edit()
                                .putInt("ags_cloud_coins", cloudCoins)
                                .putInt("ags_save_version", saveVersion)
                                .putLong("ags_last_sync_ms", lastSyncMs)
                                .putBoolean("ags_cloud_dirty", cloudDirty)
                                .apply();
                    }
                    postSuccess(cb, data);
                } catch (Exception ex) {
                    postError(cb, ex.getMessage());
                }
            }
        });
    }

    /**
     * Makes two requests in sequence: it starts a solo match to get an id and a token, then
     * submits the score to that match. If either value is missing, the task ends without calling
     * back.
     */
    public void reportGameScore(final int score, final long durationMs, final int linesCleared, final int bestCombo, final ApiCallback cb) {
        if (!isOnlineSession()) return;
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject startBody = new JSONObject();
                    startBody.put("mode", "SOLO");
                    JSONObject start = request("POST", "/matches/brikko/start", startBody, true);
                    String matchId = start.optString("matchId", "");
                    String token = start.optString("matchToken", "");
                    if (matchId.isEmpty() || token.isEmpty()) return;
                    JSONObject submit = new JSONObject();
                    submit.put("matchToken", token);
                    // Negative scores are sent as 0, and durations under five seconds are raised,
                    // so 3200 ms is sent as 5000.
                    submit.put("score", Math.max(0, score));
                    submit.put("durationMs", Math.max(5000L, durationMs));
                    // A fresh random key is made on each call, so two separate calls never share a
                    // key.
                    submit.put("idempotencyKey", "brk-" + UUID.randomUUID().toString());
                    JSONObject stats = new JSONObject();
                    stats.put("linesCleared", linesCleared);
                    stats.put("bestCombo", bestCombo);
                    submit.put("stats", stats);
                    JSONObject data = request("POST", "/matches/" + matchId + "/submit", submit, true);
                    postSuccess(cb, data);
                } catch (Exception ex) {
                    postError(cb, ex.getMessage());
                }
            }
        });
    }

    /**
     * Shortcut for the daily spotlight with a local score of 0 and no forced refresh.
     */
    public void fetchLeaderboard(ApiCallback callback) {
        fetchChampionSpotlight("DAILY", 0, false, callback);
    }

    /**
     * period is used as given, while fetchChampionSpotlight stores under the upper-cased name, so
     * pass the upper-case form to find its timestamp. With no timestamp yet, a refresh is always
     * due.
     */
    public boolean shouldAutoRefreshSpotlight(String period) {
        long last = prefs.getLong("lb_spot_ts_" + period, 0L);
        return System.currentTimeMillis() - last > 6 * 60 * 60 * 1000L;
    }

    public long getSpotlightLastUpdatedMs(String period) {
        return prefs.getLong("lb_spot_ts_" + period, 0L);
    }

    /**
     * Returns null when nothing is cached or the stored text does not parse as a JSON object.
     */
    public JSONObject getCachedSpotlight(String period) {
        try {
            String raw = prefs.getString("lb_spot_json_" + period, "");
            if (raw != null && raw.startsWith("{")) return new JSONObject(raw);
        } catch (Throwable ignored) {}
        return null;
    }

    public void fetchChampionSpotlight(final String period, final int localScore, final boolean forceRefresh, final ApiCallback cb) {
        // A null or empty period becomes DAILY; "weekly" becomes "WEEKLY" and is cached under
        // lb_spot_json_WEEKLY.
        final String normalized = period != null && !period.isEmpty() ? period.toUpperCase() : "DAILY";
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    StringBuilder path = new StringBuilder("/leaderboards/brikko/spotlight?period=")
                            .append(normalized);
                    path.append("&localScore=").append(Math.max(0, localScore));
                    // The user id is sent only for an online session, and the request itself is
                    // never authenticated.
                    if (accountUserId != null && !accountUserId.isEmpty() && isOnlineSession()) {
                        path.append("&userId=").append(Uri.encode(accountUserId));
                    }
                    String displayName = accountUsername != null && !accountUsername.isEmpty() ? accountUsername : "Guest";
                    // The name is URL-encoded, and logged-out players appear as Guest.
                    path.append("&username=").append(Uri.encode(displayName));
                    if (forceRefresh) path.append("&refresh=1");
                    JSONObject data = request("GET", path.toString(), null, false);
                    // The cache and its timestamp are written only after a successful response, so
                    // a failure keeps the older cache.
                    prefs.edit()
                            .putString("lb_spot_json_" + normalized, data.toString())
                            .putLong("lb_spot_ts_" + normalized, System.currentTimeMillis())
                            .apply();
                    postSuccess(cb, data);
                } catch (Exception ex) {
                    postError(cb, ex.getMessage());
                }
            }
        });
    }

    /**
     * Requires an online session because the request carries the bearer token.
     */
    public void updateChampionMessage(final String period, final String message, final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Sign in online to edit your Champion message");
            return;
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("period", period != null ? period : "DAILY");
                    body.put("message", message != null ? message.trim() : "");
                    JSONObject data = request("POST", "/leaderboards/brikko/champion-message", body, true);
                    postSuccess(cb, data);
                } catch (Exception ex) {
                    postError(cb, ex.getMessage());
                }
            }
        });
    }

    /**
     * Has no session check: the report is sent without authentication, so it works for guests too.
     */
    public void reportChampionMessage(final String period, final String reason, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("period", period != null ? period : "DAILY");
                    body.put("reason", reason != null ? reason : "inappropriate");
                    JSONObject data = request("POST", "/leaderboards/brikko/report-message", body, false);
                    postSuccess(cb, data);
                } catch (Exception ex) {
                    postError(cb, ex.getMessage());
                }
            }
        });
    }

    /**
     * Fire-and-forget: the token is attached only for an online session, errors are dropped and
     * there is no callback.
     */
    public void postRetentionSync(final JSONObject payload) {
        executor.execute(new Runnable() {
            @Override public void run() {
                try { request("POST", "/retention/sync", payload, isOnlineSession()); } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Same handling as postRetentionSync; only the endpoint differs.
     */
    public void postRetentionEvent(final JSONObject payload) {
        executor.execute(new Runnable() {
            @Override public void run() {
                try { request("POST", "/retention/event", payload, isOnlineSession()); } catch (Exception ignored) {}
            }
        });
    }

    // Blocking JSON call; non-2xx responses throw with the server's "message" field when present.
    private JSONObject request(String method, String path, JSONObject body, boolean authenticated) throws Exception {
        // The path is appended to serverUrl, so it must begin with a slash and carry any query
        // string already encoded.
        URL url = new URL(serverUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        // Timeouts of 6.5 s to connect and 7.5 s to read bound each call, which matters because
        // the single worker blocks on it.
        conn.setConnectTimeout(6500);
        conn.setReadTimeout(7500);
        conn.setRequestProperty("Accept", "application/json");
        // Authorization is skipped when the token is empty, even if authenticated is true.
        if (authenticated && accessToken != null && !accessToken.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
        }
        int code = conn.getResponseCode();
        // Error bodies come from the error stream, which may be null, leaving the body empty.
        InputStream is = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        StringBuilder sb = new StringBuilder();
        if (is != null) {
            // Lines are joined without their line breaks, which leaves JSON parsing unaffected.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
        }
        String raw = sb.toString().trim();
        // A body that is not a JSON object, such as an empty one, becomes an empty object.
        JSONObject data = raw.startsWith("{") ? new JSONObject(raw) : new JSONObject();
        if (code < 200 || code >= 300) {
            // Example: a 409 with {"message":"Stale save"} throws "Stale save", and a 503 with no
            // body throws "HTTP 503".
            throw new Exception(data.optString("message", "HTTP " + code));
        }
        return data;
    }

    /**
     * Skips null callbacks and posts to the main looper so that UI code can run in onSuccess.
     */
    private void postSuccess(final ApiCallback cb, final JSONObject data) {
        if (cb == null) return;
        mainHandler.post(new Runnable() { @Override public void run() { cb.onSuccess(data); } });
    }

    private void postError(final ApiCallback cb, final String msg) {
        if (cb == null) return;
        // Exceptions without a message reach the callback as "Network error".
        mainHandler.post(new Runnable() { @Override public void run() { cb.onError(msg != null ? msg : "Network error"); } });
    }
}
