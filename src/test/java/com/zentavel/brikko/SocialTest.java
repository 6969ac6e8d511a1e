package com.zentavel.brikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.ags.AgsStandInServer;

/** Score report, leaderboard, champion slogan, invites and retention events against the AGS stand-in. */
public class SocialTest extends GameTestBase {
    /**
     * The current test's method name lets startGame leave the server off for tests whose names
     * contain "ServerDown".
     */
    @Rule public TestName name = new TestName();
    private AgsApiClient api;

    @Override public void startGame() {
        try {
            // The stand-in listens where game-config.json points the game.
            int port = Uri.parse(GameConfig.load(RuntimeEnvironment.getApplication()).defaultBackendUrl).getPort();
            // A test whose name contains "ServerDown" gets no server, so the game sees its backend
            // as unreachable.
            if (!name.getMethodName().contains("ServerDown")) AgsStandInServer.start(port);
        } catch (Exception e) {
            // Start-up failures are rethrown unchecked, because startGame declares no checked
            // exceptions.
            throw new AssertionError(e);
        }
        super.startGame();
        // The game's own client, whose session this test signs in.
        api = get(view, "api");
        // Every test here starts from home, with the guide skipped.
        tap("btnOnboardSkip");
    }

    @After public void stopServer() {
        // Runs even when the server was never started.
        AgsStandInServer.stop();
    }

    @Test
    public void winAndGameOverReportScoresToTheServerLeaderboard() throws Exception {
        signIn(api, "me@brikko.test");
        tap("btnPlayAdventure");
        BrikkoEngine e = get(view, "engine");
        // One gem short of the stage target, so clearing one more gem wins.
        e.gemsCollected = e.gemsTarget - 1;
        e.score = 300;
        int gem = 0;
        while (e.special[gem / 8][gem % 8] != 1) gem++;
        tap("btnBoostBomb");
        // The bomb clears that cell, which collects the last gem and wins the stage.
        tapCell(gem / 8, gem % 8);
        assertTrue(e.stageWon);
        // The win reported the score, so it tops the daily board.
        assertEquals(e.score, topRow("DAILY").getInt("score"));

        frames(1);
        tap("btnModalPrimary");                        // next stage, then a board with no room left
        // Row r is empty only at columns r and (r + 4) % 8, so no two empty cells touch along a
        // row or a column. After the single-cell piece is placed, the "11" pieces have nowhere to
        // go.
        for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) e.board[r][c] = c == r || c == (r + 4) % 8 ? 0 : 1;
        e.tray[0] = new BrikkoEngine.Piece("1", 1);
        e.tray[1] = new BrikkoEngine.Piece("11", 2);
        e.tray[2] = new BrikkoEngine.Piece("11", 3);
        e.score = 420;
        frames(1);
        // Drags the single-cell piece from tray slot 0 by a down, move and up sequence at board
        // coordinates.
        RectF slot = ((RectF[]) get(view, "traySlots"))[0];
        float cell = get(view, "cellSize"), left = get(view, "boardLeft"), top = get(view, "boardTop");
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slot.centerX(), slot.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, left + cell * 0.5f, top + cell * 2.5f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, left + cell * 0.5f, top + cell * 2.5f, 0));
        assertTrue(e.gameOver);
        JSONObject row = topRow("YEARLY");
        // 421 is the 420 set above plus one, the points from the single-cell drop.
        assertEquals(421, row.getInt("score"));
        // The username is the email's local part, as signIn registers it.
        assertEquals("me", row.getString("username"));
    }

    @Test
    public void leaderboardTabsShowServerDataAndRefreshIsThrottled() throws Exception {
        player("rival@brikko.test", 500);
        signIn(api, "me@brikko.test");
        // 200 ranks below the rival's 500.
        call(cb -> api.reportGameScore(200, 6000, 2, 1, cb));
        tap("btnHomeRank");                            // today's board was fetched (empty) at launch: cached
        awaitLb();
        assertEquals(BrikkoGameView.SCR_LEADERBOARD, screen());
        // The first view of the leaderboard comes from the cached daily board, not a new request.
        assertFalse(get(view, "lbFromServer"));
        RectF[] tabs = get(view, "btnLbTabs");
        // Tabs 1 and 2 load from the server; returning to tab 0 shows the cached daily board
        // again.
        for (int i : new int[] {1, 2, 0}) {
            tapAt(tabs[i].centerX(), tabs[i].centerY());
            awaitLb();
            assertEquals(new String[] {"DAILY", "MONTHLY", "YEARLY"}[i], get(view, "lbPeriod"));
            assertEquals(i != 0, get(view, "lbFromServer"));
            if (i != 0) assertEquals("rival", get(view, "lbChampName"));
        }
        tap("btnLbRefresh");
        awaitLb();
        assertEquals("Rankings refreshed!", ShadowToast.getTextOfLatestToast());
        assertTrue(get(view, "lbFromServer"));
        assertEquals("rival", get(view, "lbChampName"));
        // Two players on the board, with this player second.
        assertEquals(2, ((List<?>) get(view, "lbTop10")).size());
        assertEquals(2, (int) get(view, "lbMyRank"));

        player("newbie@brikko.test", 900);
        tap("btnLbRefresh");                           // within 15 s: no request
        assertFalse(get(view, "lbLoading"));
        assertEquals("Already up to date — try again in a few seconds", ShadowToast.getTextOfLatestToast());
        assertEquals("rival", get(view, "lbChampName"));
        set(view, "lastManualLbRefreshMs", System.currentTimeMillis() - 15_001);
        tap("btnLbRefresh");
        awaitLb();
        // The refresh now reached the server and shows the new 900-point leader.
        assertEquals("newbie", get(view, "lbChampName"));
    }

    @Test
    public void leaderboardShowsLocalTableWhenServerDown() {
        // No server was started for this test, because its name contains "ServerDown".
        tap("btnHomeRank");
        awaitLb();
        frames(1);
        tap("btnLbRefresh");
        awaitLb();
        assertEquals("Offline preview shown (server unreachable)", ShadowToast.getTextOfLatestToast());
        assertFalse(get(view, "lbFromServer"));
        List<?> rows = get(view, "lbTop10");
        // With no server, the board is filled with ten bot rows.
        assertEquals(10, rows.size());
        for (Object r : rows) assertTrue(get(r, "isBot"));
    }

    @Test
    public void championSetsSloganOfOneToSixtyCharsWithoutLinks() throws Exception {
        signIn(api, "champ@brikko.test");
        call(cb -> api.reportGameScore(900, 6000, 4, 2, cb));
        // 100 is below the signed-in champion's 900, so this rival cannot edit.
        AgsApiClient rival = player("rival@brikko.test", 100);
        openAndRefreshLeaderboard();
        assertTrue(get(view, "lbChampCanEdit"));
        // "Combo king!!" has 12 characters; five copies make exactly 60, and the second case adds
        // one more to make 61.
        String ok = "Combo king!!".repeat(5);
        // Blank, 61 characters and a link are refused with their toasts; the 60-character slogan
        // is published.
        String[][] cases = {{"   ", "Enter 1 to 60 characters."}, {ok + "!", "Enter 1 to 60 characters."},
                {"see www.brikko.fun", "Links/URLs are not allowed in Champion slogans."}, {ok, "Champion message published live!"}};
        String before = get(view, "lbChampMsg");
        for (String[] c : cases) {
            // Clears the previous toast, so until() waits for this case's own message.
            ShadowToast.reset();
            tap("btnLbEditMsg");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            first(d.getWindow().getDecorView(), EditText.class).setText(c[0]);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
            // Refused slogans leave the shown message unchanged.
            if (c != cases[3]) assertEquals(before, get(view, "lbChampMsg"));
        }
        awaitLb();
        assertEquals(ok, get(view, "lbChampMsg"));
        // The rival sees the new slogan on the server, with no right to edit it.
        JSONObject champ = call(cb -> rival.fetchChampionSpotlight("DAILY", 0, true, cb)).getJSONObject("champion");
        assertEquals(ok, champ.getString("message"));
        assertFalse(champ.getBoolean("canEdit"));
    }

    @Test
    public void nonChampionCanOnlyReportTheSlogan() throws Exception {
        AgsApiClient champ = player("champ@brikko.test", 900);
        // The champion sets a slogan, so there is something to report.
        call(cb -> champ.updateChampionMessage("DAILY", "Catch me", cb));
        signIn(api, "me@brikko.test");
        call(cb -> api.reportGameScore(100, 6000, 1, 1, cb));
        openAndRefreshLeaderboard();
        // A non-champion gets an empty edit hit area.
        assertTrue(((RectF) get(view, "btnLbEditMsg")).isEmpty());
        assertEquals("Catch me", get(view, "lbChampMsg"));
        tap("btnLbReportMsg");
        assertEquals("Champion message reported for review. Thank you!", ShadowToast.getTextOfLatestToast());
        until(() -> AgsStandInServer.kept("reports").size() == 1);
        JSONObject report = AgsStandInServer.kept("reports").get(0);
        assertEquals("Catch me", report.getString("message"));
        // The report carries the slogan text and a fixed reason.
        assertEquals("player_report", report.getString("reason"));
    }

    @Test
    public void inviteDialogShowsCodeClaimsAFriendsCodeAndShares() throws Exception {
        AgsApiClient friend = player("friend@brikko.test", 0);
        signIn(api, "me@brikko.test");
        // The player's own code, fetched from the server.
        String own = call(cb -> api.fetchReferralInfo(cb)).getString("referralCode");
        int wallet = get(view, "walletAgs");
        tap("btnHomeSettings");
        frames(1);
        // Three claims in order: too short, the player's own code in lower case, then the friend's
        // valid code worth 50 AGS.
        String[][] claims = {{"ab1", "Enter a valid invite code"}, {own.toLowerCase(), "You cannot invite yourself!"},
                {friend.getReferralCode(), "+50 AGS claimed!"}};
        for (String[] c : claims) {
            AlertDialog d = openInvite();
            // Every opening of the dialog shows the player's own code.
            assertTrue(text(d.getWindow().getDecorView()).contains("YOUR INVITE CODE: " + own));
            first(d.getWindow().getDecorView(), EditText.class).setText(c[0]);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // Only the valid claim paid, adding 50.
        assertEquals(wallet + 50, (int) get(view, "walletAgs"));
        assertEquals(1, call(cb -> friend.fetchReferralInfo(cb)).getInt("referralsCount"));
        // After a successful claim, the code field in the dialog is disabled.
        assertFalse(first(openInvite().getWindow().getDecorView(), EditText.class).isEnabled());

        // The neutral button shares the code through the system chooser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle(50);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(own));
        // The negative button opens the player's web profile URL.
        openInvite().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(50);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(api.getWebProfileUrl(), web.getDataString());
    }

    @Test
    public void sessionStartAndEndEventsReachTheServer() throws Exception {
        // Launch alone sends one SESSION_START event.
        until(() -> AgsStandInServer.kept("events").size() == 1);
        assertEquals("SESSION_START", AgsStandInServer.kept("events").get(0).getString("eventType"));
        // Pausing and stopping the activity ends the session.
        controller.pause().stop();
        // Session end sends an event and a sync, which may arrive in either order, so both counts
        // are awaited.
        until(() -> AgsStandInServer.kept("events").size() == 2 && AgsStandInServer.kept("syncs").size() == 1);
        JSONObject end = AgsStandInServer.kept("events").get(1);
        assertEquals("SESSION_END", end.getString("eventType"));
        assertTrue(end.getInt("durationSec") >= 1);
        assertEquals(1, AgsStandInServer.kept("syncs").get(0).getInt("totalSessions"));
    }

    // ---- helpers ----

    private AlertDialog openInvite() {
        tap("btnSetInvite");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Taps the centre of board cell (row, col), using the view's own layout fields.
     */
    private void tapCell(int row, int col) {
        float cell = get(view, "cellSize");
        tapAt((float) get(view, "boardLeft") + (col + 0.5f) * cell, (float) get(view, "boardTop") + (row + 0.5f) * cell);
    }

    private JSONObject topRow(String period) throws Exception {
        // Reads the first top-10 row for a period straight from the server, ignoring the view.
        return call(cb -> api.fetchChampionSpotlight(period, 0, true, cb)).getJSONArray("top10").getJSONObject(0);
    }

    private void openAndRefreshLeaderboard() {
        tap("btnHomeRank");
        tap("btnLbRefresh");
        awaitLb();
        frames(1);
    }

    private void awaitLb() {
        // Polls until the view's leaderboard request has finished, whatever its result.
        until(() -> !(boolean) get(view, "lbLoading"));
    }

    /** Email sign-in through the client's own calls, with the code from the server's log. */
    private void signIn(AgsApiClient c, String email) {
        c.requestRegister(email, email.split("@")[0], null);
        until(() -> AgsStandInServer.lastCode(email) != null);
        c.verifyOtpAndConnect(email, AgsStandInServer.lastCode(email), null);
        until(c::isLoggedIn);
    }

    /** Another signed-in player, with a reported score when score > 0. */
    private AgsApiClient player(String email, int score) {
        // Each extra player gets a preferences file named from the email with '@' replaced; mode 0
        // is private.
        AgsApiClient c = new AgsApiClient(activity.getSharedPreferences(email.replace('@', '_'), 0));
        // Points the extra player at the same server as the game's client.
        c.setServerUrl(api.getServerUrl());
        signIn(c, email);
        // With score 0 nothing is reported, so the player stays off the board.
        if (score > 0) call(cb -> c.reportGameScore(score, 6000, 1, 1, cb));
        return c;
    }

    private JSONObject call(Consumer<AgsApiClient.ApiCallback> op) {
        // A one-slot array, so the anonymous callback can store its answer.
        Object[] out = new Object[1];
        op.accept(new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) { out[0] = data; }
            @Override public void onError(String message) { out[0] = message; }
        });
        // Blocks until either callback has answered.
        until(() -> out[0] != null);
        // An error answer is a String and fails the test with that message.
        if (!(out[0] instanceof JSONObject)) throw new AssertionError(out[0]);
        return (JSONObject) out[0];
    }

    private static <T extends View> T first(View v, Class<T> type) {
        // Depth-first search that returns the first view of the type, or null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View v) {
        // Each TextView adds its text and a newline, so dialog text can be searched as one string.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
