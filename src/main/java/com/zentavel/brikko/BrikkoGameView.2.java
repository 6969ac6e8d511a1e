/*
 * Keeps one game session's state, including the current screen, progress, preferences and
 * leaderboard view, and connects it to a Choreographer frame loop, SharedPreferences and an online
 * API client. resume posts a frame callback. doFrame clamps the elapsed time, updates, draws and
 * posts itself again until pause clears running and removes the callback. Leaderboard rows first
 * come from a cached spotlight or a locally built bot table and are replaced when a fetch returns;
 * the potd fields for the daily champion are updated alongside. Progress is written to preferences
 * and also handed to the API as a pending snapshot for cloud sync.
 */
package com.zentavel.brikko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Choreographer;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BrikkoGameView
 * Custom SurfaceView game surface driven by a Choreographer frame loop.
 */
public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {

    private final BrikkoEngine engine = new BrikkoEngine();
    /**
     * Only true between resume and pause; doFrame checks it, so a callback that is already queued
     * stops the loop instead of posting again.
     */
    private boolean running;
    /**
     * Seeded in resume so the first delta after a pause is one frame, not the whole time spent
     * paused.
     */
    private long lastNanos;
    private long runStartMs;
    // 0 menu, 1 game, 6 and 7 leaderboard screens, 8 onboarding, 9 stage browser
    private int screen;
    private boolean paused;
    /**
     * Non-zero means a booster is armed; back and startMode both reset it to 0.
     */
    private int activeBoosterMode;
    private boolean onboardingDone;
    /**
     * Back steps this down until it reaches 0, and the next back then finishes onboarding.
     */
    private int onboardingStep;

    // Player progression
    private int walletAgs;
    private int bestClassicScore;
    private int adventureStage;                 // highest unlocked adventure stage
    private int selectedAdventureStage;         // stage selected from the browser or menu
    private int stageBrowserPage;               // 15 stages per page
    /**
     * Keyed by stage number, and a missing stage counts as zero stars; saved as a JSON object
     * whose keys are the stage numbers as strings.
     */
    private final java.util.Map<Integer, Integer> stageStars;
    private int dailyWins;
    private String dailyClearedKey;

    // Visual/audio preferences
    private int selectedTheme;
    /**
     * Indexed like THEMES and saved one flag per index as theme_unl_<i>.
     */
    private final boolean[] unlockedThemes;
    private boolean hapticsEnabled;

    // Cloud leaderboard
    private boolean lbLoading;
    /**
     * The period on screen now; results that arrive late for another period only update the daily
     * champion fields.
     */
    private String lbPeriod;
    /**
     * At most ten rows, each with rank set; it is cleared and rebuilt as a whole on every apply or
     * simulation.
     */
    private final List<RankRow> lbTop10;
    private int lbMyRank;
    private int lbMyScore;
    private boolean lbMyInTop10;
    private int lbPointsToTop10;
    private int lbTotalPlayers;
    private String lbChampName;
    private int lbChampScore;
    private String lbChampMsg;
    private boolean lbChampCanEdit;
    private boolean lbChampIsBot;
    /**
     * True after server or cached JSON with rows was applied, and false once the bot table was
     * built locally.
     */
    private boolean lbFromServer;

    // Daily champion spotlight
    private String potdName;
    private int potdScore;
    private String potdMsg;

    // Particles & float text
    private int displayScore;
    private final List<Particle> particles;
    private final List<FloatText> floatTexts;
    private int dragTrayIdx;

    private final SharedPreferences prefs;
    private final Vibrator vibrator;
    private final SoundEngine sound;
    private final AgsApiClient api;
    private final RetentionEngine retention;

    /**
     * Mutable row; whichever routine fills lbTop10 also assigns rank.
     */
    private static class RankRow {
        int rank; String username; int score; boolean isCurrentUser; boolean isBot;
    }

    /**
     * force skips the API's timing checks. The snapshot is stored as pending before the network
     * call, so it is kept even if the call fails. applyCloudProgress runs before the toast, so the
     * toast shows the merged wallet and best score.
     */
    public void syncCloudProgress(final boolean force, final boolean showToast) {
        if (!api.isOnlineSession()) {
            if (showToast) Toast.makeText(getContext(), "Sign in online to sync AGS Cloud Save", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without force, it syncs only when the API says a launch sync or a stop flush is due.
        if (!force && !api.shouldAutoSyncOnLaunch() && !api.shouldFlushOnStop()) {
            return;
        }

        JSONObject snapshot = buildProgressSnapshot();
        api.savePendingSnapshot(snapshot, false);

        api.syncGameProgress("brikko", snapshot, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                applyCloudProgress(response);
                if (showToast) {
                    sound.playVictory();
                    Toast.makeText(getContext(), "Cloud synced: " + walletAgs + " AGS · Best " + bestClassicScore, Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String message) {
                if (showToast) Toast.makeText(getContext(), "Sync error: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reopens with the last period used, and loadSpotlight's refresh policy decides whether the
     * network is hit.
     */
    private void openLeaderboard() {
        sound.playClick();
        screen = 7;
        loadSpotlight(lbPeriod, false, false);
    }

    /**
     * Fills the screen at once from cache or simulation, then fetches only when forced or when the
     * API says a refresh is due.
     */
    private void loadSpotlight(final String period, final boolean force, final boolean showToast) {
        lbPeriod = period;
        JSONObject cached = api.getCachedSpotlight(period);
        if (cached != null) {
            applySpotlightJson(cached, period);
        } else {
            buildLocalSimulatedSpotlight(period);
        }

        if (!force && !api.shouldAutoRefreshSpotlight(period)) {
            return;
        }

        lbLoading = true;
        api.fetchChampionSpotlight(period, bestClassicScore, force, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                lbLoading = false;
                // If the user switched periods while the request was running, lbPeriod no longer
                // matches; a DAILY reply is still applied so the potd fields update, and
                // applySpotlightJson itself skips the list fields for a period that is not
                // current.
                if (period.equals(lbPeriod) || "DAILY".equals(period)) {
                    applySpotlightJson(response, period);
                }
                if (showToast) {
                    sound.playCoin();
                    Toast.makeText(getContext(), "Rankings refreshed!", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String message) {
                lbLoading = false;
                // A failed fetch keeps whatever is shown and only builds the bot table when
                // nothing is listed.
                if (lbTop10.isEmpty()) {
                    buildLocalSimulatedSpotlight(period);
                }
                if (showToast) {
                    Toast.makeText(getContext(), "Offline preview shown (server unreachable)", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads two shapes: a "champions" object with a "daily" entry, or a single "champion" that
     * counts as daily only when the period is DAILY. Missing potd keys keep their previous values.
     */
    private void applySpotlightJson(JSONObject res, String period) {
        if (res == null) return;
        JSONObject champ = res.optJSONObject("champion");
        JSONObject champs = res.optJSONObject("champions");
        JSONObject dailyChamp = null;
        if (champs != null) {
            dailyChamp = champs.optJSONObject("daily");
        } else if ("DAILY".equals(period)) {
            dailyChamp = champ;
        }

        if (dailyChamp != null) {
            potdName = dailyChamp.optString("username", potdName);
            potdScore = dailyChamp.optInt("score", potdScore);
            potdMsg = dailyChamp.optString("message", potdMsg);
        }

        // The daily spotlight above is updated even for a stale period; everything after this
        // point changes only the current period's view.
        if (!period.equals(lbPeriod)) return;
        lbFromServer = true;

        if (champ != null) {
            lbChampName = champ.optString("username", "Amina_K");
            lbChampScore = champ.optInt("score", 2450);
            lbChampMsg = champ.optString("message", "Beat my score to claim the Crown today!");
            lbChampCanEdit = champ.optBoolean("canEdit", false);
            lbChampIsBot = champ.optBoolean("isBot", false);
        }

        // Null entries are skipped, so a row without "rank" falls back to i + 1 from its position
        // in the JSON array.
        lbTop10.clear();
        JSONArray top10Json = res.optJSONArray("top10");
        if (top10Json != null) {
            for (int i = 0; i < Math.min(10, top10Json.length()); i++) {
                JSONObject obj = top10Json.optJSONObject(i);
                if (obj == null) continue;
                RankRow row = new RankRow();
                row.rank = obj.optInt("rank", i + 1);
                row.username = obj.optString("username", "Player");
                row.score = obj.optInt("score", 0);
                row.isCurrentUser = obj.optBoolean("isCurrentUser", false);
                row.isBot = obj.optBoolean("isBot", false);
                lbTop10.add(row);
            }
        }

        // An empty or missing top10 falls back to the bot table, which also sets lbFromServer back
        // to false.
        if (lbTop10.isEmpty()) {
            buildLocalSimulatedSpotlight(period);
            return;
        }

        // Never reports fewer players than the rows received.
        lbTotalPlayers = Math.max(lbTop10.size(), res.optInt("totalPlayers", lbTop10.size()));

        if (api.isLoggedIn()) {
            JSONObject myRank = res.optJSONObject("myRank");
            if (myRank != null) {
                // Missing fields get defaults: rank goes one past the total, and inTop10 follows
                // from that rank.
                lbMyRank = myRank.optInt("rank", lbTotalPlayers + 1);
                lbMyScore = myRank.optInt("score", bestClassicScore);
                lbMyInTop10 = myRank.optBoolean("inTop10", lbMyRank <= 10);
                lbPointsToTop10 = myRank.optInt("pointsToTop10", 0);
            } else {
                computeLocalMyRank();
            }
        } else {
            // When logged out, the user fields are zeroed and editing is turned off even if the
            // server sent canEdit true.
            lbMyRank = 0;
            lbMyScore = 0;
            lbMyInTop10 = false;
            lbPointsToTop10 = 0;
            lbChampCanEdit = false;
        }
    }

    /**
     * Ten bot rows get fixed, falling scores for DAILY, MONTHLY or any other period. Their names
     * are rotated by an offset taken from the local day key plus the period, so who sits where
     * changes from day to day while the scores stay the same.
     */
    private void buildLocalSimulatedSpotlight(String period) {
        String[] botNames = {"Amina_K", "Kofi_Blaze", "Yasmine99", "Mateo_Pro", "Sora_Zen", "Nadia_Star", "Darius_X", "Chloe_M", "Tarek_88", "Lina_Pop"};
        int[] botScores;
        if ("DAILY".equals(period)) {
            botScores = new int[]{2450, 2120, 1890, 1640, 1420, 1210, 980, 840, 720, 580};
        } else if ("MONTHLY".equals(period)) {
            botScores = new int[]{6800, 5950, 5200, 4650, 4100, 3600, 3150, 2700, 2250, 1850};
        } else {
            botScores = new int[]{14500, 12800, 11200, 9800, 8600, 7400, 6300, 5400, 4600, 3900};
        }

        // With offset 3, row 0 takes name 3 and row 9 takes name 2.
        int offset = Math.abs((RetentionEngine.localDayKey(0) + period).hashCode()) % 10;
        boolean loggedIn = api.isLoggedIn();
        String myName = loggedIn ? api.getUsername() : "";

        List<RankRow> combined = new ArrayList<RankRow>();
        for (int i = 0; i < 10; i++) {
            RankRow r = new RankRow();
            int rotated = (i + offset) % 10;
            r.username = botNames[rotated];
            r.score = botScores[i];
            r.isBot = true;
            r.isCurrentUser = false;
            combined.add(r);
        }

        // The user goes above the first bot whose score they meet or tie. Example, DAILY with best
        // 1500: 1640 is higher, 1420 is not, so insertIdx is 4, the user is rank 5 and the last
        // bot falls out of the ten.
        if (loggedIn && bestClassicScore > 0) {
            RankRow userRow = new RankRow();
            userRow.username = myName;
            userRow.score = bestClassicScore;
            userRow.isBot = false;
            userRow.isCurrentUser = true;

            // Stays at size 10 when the user beats no bot, and the min(10) copy below then drops
            // that row, so the user is not listed.
            int insertIdx = combined.size();
            for (int i = 0; i < combined.size(); i++) {
                if (bestClassicScore >= combined.get(i).score) {
                    insertIdx = i;
                    break;
                }
            }
            combined.add(insertIdx, userRow);
        }

        lbFromServer = false;
        lbTop10.clear();
        for (int i = 0; i < Math.min(10, combined.size()); i++) {
            RankRow r = combined.get(i);
            r.rank = i + 1;
            lbTop10.add(r);
        }

        // combined has 10 or 11 rows here; computeLocalMyRank may raise the total later.
        lbTotalPlayers = Math.max(10, combined.size());
        RankRow champRow = lbTop10.get(0);
        lbChampName = champRow.username;
        lbChampScore = champRow.score;
        // The saved slogan is shown only when the logged-in user holds #1; otherwise one of the
        // stock lines is used.
        String savedMsg = prefs.getString("local_champ_msg_" + period, "");
        lbChampCanEdit = loggedIn && champRow.isCurrentUser;
        lbChampIsBot = champRow.isBot;
        lbChampMsg = (loggedIn && champRow.isCurrentUser && !savedMsg.isEmpty())
                ? savedMsg
                : ((loggedIn && champRow.isCurrentUser) ? "Reigning #1 Champion! Tap Edit to set your quote!" : "Beat my score to claim the Crown today!");

        // For DAILY, the simulated champion also becomes the daily spotlight.
        if ("DAILY".equals(period)) {
            potdName = lbChampName;
            potdScore = lbChampScore;
            potdMsg = lbChampMsg;
        }

        if (loggedIn) {
            computeLocalMyRank();
        } else {
            lbMyRank = 0; lbMyScore = 0; lbMyInTop10 = false; lbPointsToTop10 = 0;
        }
    }

    /**
     * A row marked as the current user gives the exact rank. Otherwise it counts the rows scoring
     * strictly higher than the best score, and if the user would not fit, it estimates a rank past
     * 10.
     */
    private void computeLocalMyRank() {
        lbMyScore = bestClassicScore;
        lbMyInTop10 = false;
        // The score of the lowest listed row, or 500 when nothing is listed.
        int threshold = lbTop10.isEmpty() ? 500 : lbTop10.get(lbTop10.size() - 1).score;
        for (int i = 0; i < lbTop10.size(); i++) {
            if (lbTop10.get(i).isCurrentUser) {
                lbMyRank = lbTop10.get(i).rank;
                lbMyInTop10 = true;
                lbPointsToTop10 = 0;
                return;
            }
        }

        int rankPos = 0;
        for (RankRow r : lbTop10) {
            if (r.score > bestClassicScore) rankPos++;
        }
        // Example with ten rows and three scoring higher: rank 4. A best score of 0 never places.
        if (rankPos < 10 && bestClassicScore > 0) {
            lbMyRank = rankPos + 1;
            lbMyInTop10 = true;
            lbPointsToTop10 = 0;
        } else {
            // Estimate: threshold 580 and best 100 give a gap of 480, so rank 480/80+11 = 17 and
            // 481 points are needed. Best 0 gives 580/80+11 = 18.
            lbMyRank = Math.max(11, Math.max(1, threshold - bestClassicScore) / 80 + 11);
            lbPointsToTop10 = Math.max(1, threshold - bestClassicScore + 1);
            lbTotalPlayers = Math.max(lbTotalPlayers, lbMyRank);
        }
    }

    /**
     * Validates the slogan, stores it per period and updates the fields in memory before any
     * network call. When online it publishes and then force-refreshes, otherwise it keeps the
     * slogan only on this device.
     */
    private void openEditChampionMessageDialog() {
        final Context ctx = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("👑 Champion Slogan (" + lbPeriod + ")");

        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(48, 24, 48, 12);

        TextView info = new TextView(ctx);
        info.setText("Displayed to all Brikko players while you hold #1!\nMax 60 characters · No links or URLs.");
        info.setTextColor(Color.rgb(253, 224, 71));
        info.setPadding(0, 0, 0, 18);
        ll.addView(info);

        final EditText input = new EditText(ctx);
        input.setHint("e.g. Unstoppable x10 combo king!");
        // When the champion is a bot, the field starts empty instead of showing the bot's quote.
        input.setText(lbChampIsBot ? "" : lbChampMsg);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.GRAY);
        input.setSingleLine(true);
        ll.addView(input);
        builder.setView(ll);

        builder.setPositiveButton("PUBLISH", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String newMsg = input.getText().toString().trim();
                // Length is checked after trim, 1 to 60 characters; on failure only a toast
                // appears, because the dialog has already closed.
                if (newMsg.isEmpty() || newMsg.length() > 60) {
                    Toast.makeText(ctx, "Enter 1 to 60 characters.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Locale.US keeps lowercasing independent of the device language. The check looks
                // for substrings, so any text containing these fragments is rejected.
                String low = newMsg.toLowerCase(java.util.Locale.US);
                if (low.contains("http") || low.contains("www.") || low.contains(".com") || low.contains(".fr") || low.contains(".net") || low.contains(".io")) {
                    Toast.makeText(ctx, "Links/URLs are not allowed in Champion slogans.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Saved under the same local_champ_msg_ key that buildLocalSimulatedSpotlight
                // reads.
                prefs.edit().putString("local_champ_msg_" + lbPeriod, newMsg).apply();
                lbChampMsg = newMsg;
                if ("DAILY".equals(lbPeriod)) {
                    potdMsg = newMsg;
                }

                if (api.isOnlineSession()) {
                    api.updateChampionMessage(lbPeriod, newMsg, new AgsApiClient.ApiCallback() {
                        @Override public void onSuccess(JSONObject res) {
                            sound.playVictory();
                            Toast.makeText(ctx, "Champion message published live!", Toast.LENGTH_SHORT).show();
                            // The forced refresh lets the server's champion data replace the local
                            // edit.
                            loadSpotlight(lbPeriod, true, false);
                        }
                        @Override public void onError(String message) {
                            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    sound.playVictory();
                    Toast.makeText(ctx, "Saved locally! Sign in online to broadcast globally.", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("CANCEL", null);
        builder.show();
    }

    private void saveState() {
        // Always lets the snapshot trigger a cloud ping.
        saveStateInternal(true);
    }

    private void saveStateInternal(boolean allowCloudPing) {
        // All keys go through one editor, and apply() writes them without blocking.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("wallet_coins", walletAgs);
        ed.putInt("best_classic", bestClassicScore);
        ed.putInt("adv_stage", adventureStage);
        // A failure while building the stars JSON is caught, so the other keys are still written
        // and stage_stars_json keeps its previous value.
        try {
            JSONObject starsJson = new JSONObject();
            for (java.util.Map.Entry<Integer, Integer> e : stageStars.entrySet()) {
                starsJson.put(String.valueOf(e.getKey()), e.getValue());
            }
            ed.putString("stage_stars_json", starsJson.toString());
        } catch (Throwable ignored) { }
        ed.putInt("daily_wins", dailyWins);
        ed.putString("daily_cleared_key", dailyClearedKey);
        ed.putInt("selected_theme", selectedTheme);
        for (int i = 0; i < THEMES.length; i++) {
            ed.putBoolean("theme_unl_" + i, unlockedThemes[i]);
        }
        ed.putBoolean("sound_muted", sound.isMuted());
        ed.putBoolean("music_muted", sound.isMusicMuted());
        ed.putBoolean("haptics_on", hapticsEnabled);
        ed.putBoolean("onboarding_done", onboardingDone);
        ed.apply();

        // The same progress goes to the API as a pending snapshot; allowCloudPing decides whether
        // it may ping the cloud.
        api.savePendingSnapshot(buildProgressSnapshot(), allowCloudPing);
    }

    public void onAppSessionStarted(boolean loggedIn) {
        retention.onSessionStarted(adventureStage, loggedIn);
    }

    public void onAppSessionEnded() {
        // Saves first so the snapshot the flush sends is current, then tells retention the session
        // ended.
        saveState();
        if (api.shouldFlushOnStop()) {
            // Not forced, so syncCloudProgress re-checks its own conditions, which include the one
            // just tested.
            syncCloudProgress(false, false);
        }
        retention.onSessionEnded(adventureStage);
    }

    public void resume() {
        // Music restarts on every resume; the running check makes sure only one frame callback is
        // ever posted.
        sound.startMusic();
        sound.setMusicPaused(false);
        if (!running) {
            running = true;
            lastNanos = System.nanoTime();
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    public void pause() {
        sound.setMusicPaused(true);
        running = false;
        // Removing the callback together with clearing running stops the loop whether or not a
        // frame is already queued.
        Choreographer.getInstance().removeFrameCallback(this);
        saveState();
    }

    public void stopAudio() {
        sound.stopMusic();
    }

    /**
     * Returns true when the back press was handled here. Screens 0 and 6 return false so the
     * caller handles them.
     */
    public boolean handleBackPressed() {
        if (screen == 8) {
            if (onboardingStep > 0) {
                // Back at onboarding step 0 counts as finishing onboarding and saves that.
                onboardingStep--;
                return true;
            }
            onboardingDone = true;
            saveState();
            screen = 0;
            return true;
        }
        if (screen == 1) {
            // In a game, back first cancels an armed booster, then leaves a finished run for the
            // menu, and otherwise toggles pause.
            if (activeBoosterMode != 0) {
                activeBoosterMode = 0;
                return true;
            }
            if (engine.gameOver || engine.stageWon) {
                screen = 0;
                return true;
            }
            paused = !paused;
            return true;
        }
        if (screen == 0 || screen == 6) {
            return false;
        }
        // Any other screen returns to the menu.
        screen = 0;
        return true;
    }

    private void vibrate(int duration, int amplitude) {
        // Does nothing when haptics are off or the device has no vibrator.
        if (!hapticsEnabled || vibrator == null || !vibrator.hasVibrator()) return;
        try {
            // From Android O on, the amplitude is used through VibrationEffect; older versions
            // ignore it. Any exception is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                vibrator.vibrate(duration);
            }
        } catch (Throwable ignored) { }
    }

    // === ADVENTURE STAGE / STAR HELPERS ===
    private int getStageStars(int stage) {
        // A stage with no entry reads as 0 stars.
        Integer s = stageStars.get(stage);
        return s == null ? 0 : s;
    }

    private int getTotalStars() {
        int total = 0;
        for (Integer s : stageStars.values()) if (s != null) total += s;
        return total;
    }

    private void openStageBrowser() {
        sound.playClick();
        // Keeps the selection between 1 and the highest unlocked stage. The page is (stage − 1) /
        // 15, so stage 31 opens page 2.
        selectedAdventureStage = Math.max(1, Math.min(adventureStage, selectedAdventureStage));
        stageBrowserPage = Math.max(0, (selectedAdventureStage - 1) / 15);
        screen = 9;
    }

    private void startAdventureStage(int stage) {
        // Clamped so a locked stage cannot be started.
        selectedAdventureStage = Math.max(1, Math.min(adventureStage, stage));
        startMode(1);
    }

    // 0 classic, 1 adventure, anything else daily
    private void startMode(int md) {
        // Resets booster, pause, drag, effects and run start time before the engine starts. The
        // daily mode is seeded with today's date as an eight-digit year-month-day integer.
        sound.playClick();
        activeBoosterMode = 0;
        paused = false;
        dragTrayIdx = -1;
        particles.clear();
        floatTexts.clear();
        runStartMs = System.currentTimeMillis();

        if (md == 0) engine.startClassic();
        else if (md == 1) {
            // Clamped again because selectedAdventureStage can also be set without going through
            // startAdventureStage.
            selectedAdventureStage = Math.max(1, Math.min(adventureStage, selectedAdventureStage));
            engine.startAdventure(selectedAdventureStage);
        } else {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
            int dKey = Integer.parseInt(df.format(new Date()));
            engine.startDaily(dKey);
        }
        // The score shown on screen starts at zero for every run.
        displayScore = 0;
        screen = 1;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // A callback that was already queued when pause ran stops here without posting another.
        if (!running) return;
        // Delta is in seconds, clamped from 0.001 to 0.05; a 200 ms stall updates as 0.05, so one
        // long frame cannot jump the game far ahead.
        float delta = Math.min(0.05f, Math.max(0.001f, (frameTimeNanos - lastNanos) / 1000000000f));
        lastNanos = frameTimeNanos;

        update(delta);
        drawCurrentFrame();
        // Posts the next frame only after updating and drawing, so at most one callback is ever
        // pending.
        Choreographer.getInstance().postFrameCallback(this);
    }
}
