package com.zentavel.brikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.ags.AgsStandInServer;

/** Email sign-in, sign out and cloud save (settings, launch, stop, background job) against the AGS stand-in. */
public class AccountSyncTest extends GameTestBase {
    /**
     * Base URL for every helper request; its port must match the one passed to
     * AgsStandInServer.start.
     */
    static final String SERVER = "http://127.0.0.1:8787";

    /**
     * Starting the server before super.startGame means it is already listening when the game first
     * runs.
     */
    @Override
    public void startGame() {
        startServer();
        super.startGame();
    }

    @After
    public void stopServer() {
        AgsStandInServer.stop();
    }

    /** Starts a fresh stand-in. */
    static void startServer() {
        try {
            AgsStandInServer.start(8787);
        } catch (java.io.IOException e) {
            // Wrapping the checked IOException in an AssertionError makes a port that cannot be
            // opened fail the test at once instead of surfacing later as connection errors.
            throw new AssertionError(e);
        }
    }

    /** One blocking JSON call to the stand-in, as another device of the player would make it. */
    static JSONObject ags(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        // A null token sends the request unauthenticated, as the register and verify calls in
        // account do.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        // Status codes of 300 and above are read from the error stream, so error responses are
        // parsed into a JSONObject like successful ones.
        try (InputStream is = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers and verifies an account on the server; returns its session (tokens + user). */
    static JSONObject account(String email) throws Exception {
        ags("POST", "/auth/register", new JSONObject().put("email", email), null);
        return ags("POST", "/auth/verify", new JSONObject().put("email", email).put("code", AgsStandInServer.lastCode(email)), null);
    }

    static String token(JSONObject session) {
        return session.optJSONObject("tokens").optString("accessToken");
    }

    AgsApiClient api() {
        return get(view, "api");
    }

    /** Closes the app, stores a session signed in earlier (last synced minutesAgo, dirty or not) and opens it again. */
    void relaunchSignedIn(JSONObject session, long minutesAgo, boolean dirty, int best) {
        // Only closes an activity that is still alive, so a test that has already destroyed it can
        // relaunch without a second destroy.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        JSONObject user = session.optJSONObject("user");
        // commit writes synchronously, so the next launch reads these values. The last sync is
        // backdated by minutesAgo times 60,000 ms (7 minutes gives 420,000 ms), and
        // onboarding_done keeps the relaunch off the onboarding screen.
        prefs().edit().putString("ags_access_token", token(session)).putString("ags_email", user.optString("email"))
                .putString("ags_username", user.optString("username")).putString("ags_user_id", user.optString("id"))
                .putLong("ags_last_sync_ms", System.currentTimeMillis() - minutesAgo * 60_000L)
                .putBoolean("ags_cloud_dirty", dirty).putBoolean("onboarding_done", true).putInt("best_classic", best).commit();
        launch();
    }

    void openSettings() {
        // A fresh launch may still show onboarding, which has to be skipped before the home
        // settings button can be reached.
        if (screen() == BrikkoGameView.SCR_ONBOARDING) tap("btnOnboardSkip");
        tap("btnHomeSettings");
        frames(1);
        // 5 is the screen the settings button leads to; every settings tap in these tests depends
        // on reaching it.
        assertEquals(5, screen());
    }

    JSONObject cloud(JSONObject session) {
        try {
            return ags("GET", "/games/brikko/progress", null, token(session));
        } catch (Exception e) {
            // Converts the checked exception so the helper can be used inside the until lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void emailCodeSignInRegistersUnknownEmailThenVerifiesAndMergesCloudCoins() throws Exception {
        // pal has 100 cloud AGS from inviting ana; this device holds only 30.
        JSONObject pal = account("pal@brikko.test");
        // Claiming pal's referral code from ana's account is what credits pal with the 100 cloud
        // AGS the test later expects.
        String palCode = ags("GET", "/users/me/referral", null, token(pal)).getString("referralCode");
        ags("POST", "/users/me/referral/claim", new JSONObject().put("code", palCode), token(account("ana@brikko.test")));
        // The local wallet is set to 30 while the activity is closed, so the relaunch starts with
        // fewer coins than the cloud.
        controller.pause().stop().destroy();
        prefs().edit().putInt("wallet_coins", 30).commit();
        launch();

        openSettings();
        tap("btnSetAuth");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        // The dialog's form holds the email field at child 2, the code field at child 3 and the
        // send-code button at child 4.
        EditText email = (EditText) form.getChildAt(2);
        EditText code = (EditText) form.getChildAt(3);

        email.setText("New.Player@brikko.test");
        form.getChildAt(4).performClick();
        until(() -> "Account created & OTP sent!".equals(ShadowToast.getTextOfLatestToast()));
        // The code is looked up under the lower-cased address, so the mixed-case address typed
        // above reached the server in lower case.
        assertNotNull(AgsStandInServer.lastCode("new.player@brikko.test"));

        email.setText("pal@brikko.test");
        form.getChildAt(4).performClick();
        until(() -> "6-digit OTP code sent!".equals(ShadowToast.getTextOfLatestToast()));
        // Picks whichever of the two codes differs from the one actually issued, so the verify is
        // certain to be rejected.
        code.setText("000000".equals(AgsStandInServer.lastCode("pal@brikko.test")) ? "111111" : "000000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "Invalid or expired code".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code must leave the client signed out.
        assertFalse(api().isLoggedIn());

        // Opens a new dialog and reads its views again instead of reusing the previous ones.
        tap("btnSetAuth");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(2)).setText("pal@brikko.test");
        ((EditText) form.getChildAt(3)).setText(AgsStandInServer.lastCode("pal@brikko.test"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "Connected @pal".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(api().isOnlineSession());
        // The merge keeps the cloud's 100 over the device's 30, and the client, the view's wallet
        // and the stored wallet must all agree on it.
        assertEquals(100, api().getCloudCoins());
        assertEquals(100, (int) get(view, "walletAgs"));
        assertEquals(100, prefs().getInt("wallet_coins", 0));
        // The sign-in also pushed this device's save.
        until(() -> !api().isCloudDirty() && prefs().getInt("ags_save_version", 0) == 1);
    }

    @Test
    public void signOutFromSettingsEndsTheSession() throws Exception {
        // Session synced one minute ago, clean, with a best score of 0.
        relaunchSignedIn(account("ana@brikko.test"), 1, false, 0);
        openSettings();
        // The sign-out button has a non-empty hit rect only while signed in, and tapping its empty
        // rect later does nothing.
        assertFalse(((RectF) get(view, "btnSetSignOut")).isEmpty());
        tap("btnSetSignOut");
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        assertFalse(api().isLoggedIn());
        // Signing out removes the stored token as well as the in-memory session, so a restart
        // would not sign the player back in.
        assertFalse(prefs().contains("ags_access_token"));
        assertTrue(((RectF) get(view, "btnSetSignOut")).isEmpty());
        tap("btnSetSync");
        // With no session, sync only shows this toast.
        assertEquals("Sign in online to sync AGS Cloud Save", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncFromSettingsMergesServerSaveUpwardAndPushesTheMerge() throws Exception {
        JSONObject ana = account("ana@brikko.test");
        // Cloud save written from another device: stage 7, high score 4321, 900 coins, 3 stars on
        // stage 3, skins mask 5 and skin 2. The device starts with a best of 5000.
        JSONObject save = new JSONObject().put("unlockedStage", 7).put("highScore", 4321).put("localCoins", 900)
                .put("stageStars", new JSONObject().put("3", 3)).put("unlockedSkinsMask", 5).put("selectedSkin", 2);
        ags("PUT", "/games/brikko/progress", new JSONObject().put("saveData", save), token(ana));
        relaunchSignedIn(ana, 1, false, 5000);

        openSettings();
        tap("btnSetSync");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The higher value wins on each side: coins come from the cloud (900) and the best score
        // from the device (5000 over 4321).
        assertEquals("Cloud synced: 900 AGS · Best 5000", ShadowToast.getTextOfLatestToast());
        SharedPreferences p = prefs();
        assertEquals(900, p.getInt("wallet_coins", 0));
        assertEquals(5000, p.getInt("best_classic", 0));
        assertEquals(7, p.getInt("adv_stage", 0));
        assertEquals(3, new JSONObject(p.getString("stage_stars_json", "{}")).optInt("3"));
        // Mask 5 has bit 2 set, and the matching local theme flag is expected to be unlocked.
        assertTrue(p.getBoolean("theme_unl_2", false));
        assertEquals(2, p.getInt("selected_theme", 0));

        tap("btnSetSync");
        // The second sync pushes the merged save, and the version stored locally reaches 2.
        until(() -> p.getInt("ags_save_version", 0) == 2);
        JSONObject stored = cloud(ana).getJSONObject("saveData");
        // The server now holds the device's best of 5000 in place of its own 4321, alongside the
        // cloud coins and stage.
        assertEquals(5000, stored.getInt("highScore"));
        assertEquals(900, stored.getInt("localCoins"));
        assertEquals(7, stored.getInt("unlockedStage"));
    }

    @Test
    public void progressSavedWhileASyncIsInFlightStaysDirty() throws Exception {
        relaunchSignedIn(account("ana@brikko.test"), 1, false, 300);
        openSettings();
        // Holds the client's request thread so the sync is still in flight when new progress is saved.
        CountDownLatch gate = new CountDownLatch(1);
        ((ExecutorService) get(api(), "executor")).execute(() -> {
            try { gate.await(); } catch (InterruptedException ignored) { }
        });
        tap("btnSetSync");
        set(view, "bestClassicScore", 9000);
        // Pausing saves that progress while the sync is still in flight.
        controller.pause();
        // Releasing the gate lets the queued sync request run.
        gate.countDown();
        until(() -> prefs().getInt("ags_save_version", 0) == 1);
        // The finished sync started before the 9000 score was saved, so the client must stay dirty
        // and keep that snapshot pending instead of clearing the flag.
        assertTrue(api().isCloudDirty());
        assertTrue(prefs().getBoolean("ags_cloud_dirty", false));
        assertEquals(9000, new JSONObject(prefs().getString("ags_pending_snapshot", "")).getInt("highScore"));
    }

    @Test
    public void signOutThenAnotherAccountMergesWithItsOwnSaveAndShowsItsOwnInviteCode() throws Exception {
        JSONObject ana = account("ana@brikko.test");
        JSONObject ben = account("ben@brikko.test");
        // ben's cloud save (stage 20, high score 4000) must not leak into ana's account, and ana's
        // local state must not overwrite it.
        JSONObject save = new JSONObject().put("unlockedStage", 20).put("highScore", 4000);
        ags("PUT", "/games/brikko/progress", new JSONObject().put("saveData", save), token(ben));
        relaunchSignedIn(ana, 1, false, 17);
        openSettings();
        tap("btnSetSync");
        until(() -> prefs().getInt("ags_save_version", 0) == 1);
        tap("btnSetInvite");
        // Opening the invite screen fetches ana's referral data and stores a count in preferences,
        // so there is data from the first account to be replaced later.
        until(() -> prefs().contains("ags_referrals_count"));
        tap("btnSetSignOut");

        tap("btnSetAuth");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(2)).setText("ben@brikko.test");
        // Child 4 of the form is the send-code button; the code field is filled only after the
        // toast shows the code was sent.
        form.getChildAt(4).performClick();
        until(() -> "6-digit OTP code sent!".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) form.getChildAt(3)).setText(AgsStandInServer.lastCode("ben@brikko.test"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After signing in as ben, the local best rises from ana's 17 to ben's cloud 4000, and the
        // merge is pushed.
        until(() -> !api().isCloudDirty() && prefs().getInt("best_classic", 0) == 4000);
        // Version 1 shows that exactly one push was made to ben's save.
        assertEquals(1, cloud(ben).getInt("saveVersion"));
        assertEquals(4000, cloud(ben).getJSONObject("saveData").getInt("highScore"));
        assertEquals(20, prefs().getInt("adv_stage", 0));

        tap("btnSetInvite");
        String code = ags("GET", "/users/me/referral", null, token(ben)).getString("referralCode");
        TextView info = (TextView) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        // The invite dialog must show ben's own referral code, not the one loaded while ana was
        // signed in.
        assertTrue(info.getText().toString().contains("YOUR INVITE CODE: " + code));
    }

    @Test
    public void launchSyncsWhenDueAndStopFlushesDirtyProgress() throws Exception {
        JSONObject ana = account("ana@brikko.test");
        // Dirty, last synced 7 minutes ago: too soon for a launch sync, late enough for a flush at stop.
        relaunchSignedIn(ana, 7, true, 640);
        // Gives a launch sync time to run; cloud version 0 proves none ran for a save synced 7
        // minutes ago.
        settle(300);
        assertEquals(0, cloud(ana).getInt("saveVersion"));
        controller.pause().stop();
        // Stopping the activity flushes the dirty save because 7 minutes have passed since the
        // last sync.
        until(() -> !api().isCloudDirty());
        assertEquals(640, cloud(ana).getJSONObject("saveData").getInt("highScore"));
        // The activity is destroyed here, so relaunchSignedIn skips its own shutdown.
        controller.destroy();

        // Dirty and 11 minutes old at launch: synced right away.
        JSONObject ben = account("ben@brikko.test");
        relaunchSignedIn(ben, 11, true, 870);
        until(() -> cloud(ben).optInt("saveVersion") == 1);
        assertEquals(870, cloud(ben).getJSONObject("saveData").getInt("highScore"));
    }

    @Test
    public void backgroundJobSendsThePendingSnapshot() throws Exception {
        JobScheduler js = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Launching the game has already scheduled this job with the periodic flag set.
        JobInfo job = js.getPendingJob(3008);
        assertEquals(CloudSyncJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        JSONObject ana = account("ana@brikko.test");
        // Synced a minute ago, then progress saved at stop: no flush, the snapshot waits for the job.
        relaunchSignedIn(ana, 1, false, 2468);
        controller.pause().stop();
        // Stopping saved the progress and marked it dirty, but did not flush it because the last
        // sync was only one minute ago.
        assertTrue(prefs().getBoolean("ags_cloud_dirty", false));

        CloudSyncJobService service = Robolectric.buildService(CloudSyncJobService.class).create().get();
        JobParameters params = new JobParameters(null, null, 3008, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null);
        // Returning true means the job keeps working after onStartJob returns, so the test has to
        // poll until the job reports it has finished.
        assertTrue(service.onStartJob(params));
        until(() -> shadowOf(service).getIsJobFinished());
        // A successful upload finishes the job without asking for a retry and clears the dirty
        // flag.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertFalse(prefs().getBoolean("ags_cloud_dirty", true));
        assertEquals(2468, cloud(ana).getJSONObject("saveData").getInt("highScore"));
        // Nothing pending: the job ends at once.
        assertFalse(Robolectric.buildService(CloudSyncJobService.class).create().get().onStartJob(params));

        // Server down: the job asks to be retried and the progress stays dirty.
        prefs().edit().putBoolean("ags_cloud_dirty", true).commit();
        AgsStandInServer.stop();
        CloudSyncJobService retry = Robolectric.buildService(CloudSyncJobService.class).create().get();
        // Even with the server down, the job starts its upload and only then finishes with a
        // request to be rescheduled.
        assertTrue(retry.onStartJob(params));
        until(() -> shadowOf(retry).getIsJobFinished());
        assertTrue(shadowOf(retry).getIsRescheduleNeeded());
        assertTrue(prefs().getBoolean("ags_cloud_dirty", false));
    }
}
