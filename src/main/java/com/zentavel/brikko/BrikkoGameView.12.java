/*
 * Runs the interactive play screen of a block-placement puzzle on a SurfaceView. During play,
 * handlePlayTouch sends each touch to a toolbar button, a booster, a tap on the board, or a drag
 * of a tray piece, and board coordinates are clamped to columns and rows 0 to 7. Every change to
 * the board goes through BrikkoEngine and then through screen effects, and moves, booster blasts
 * and ad rerolls also go through handlePostMove. handlePostMove credits coins, updates records and
 * quests, reports the score and saves. When coins run short, openAdModal stores a flow code, and
 * completeAdReward uses that code to grant the matching reward.
 */
package com.zentavel.brikko;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.Toast;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {

    // ─── SCREEN STATES ───────────────────────────────────────────
    // 0 = menu, 1 = playing, 3 = shop, 4 = daily reward screen
    private int screen;
    /**
     * While true, play is paused; only the pause button sets it here.
     */
    private boolean paused;

    // ─── ENGINES ─────────────────────────────────────────────────
    private final BrikkoEngine engine = new BrikkoEngine();
    private final AgsApiClient api;
    private final MonetizationManager monetization;
    private final RetentionEngine retention;
    private final SoundEngine sound;
    private final SharedPreferences prefs;

    // ─── ECONOMY ─────────────────────────────────────────────────
    private int walletAgs;

    // ─── BEST SCORE ──────────────────────────────────────────────
    private int bestClassicScore;

    // ─── ADVENTURE MODE ──────────────────────────────────────────
    private int adventureStage = 0;
    /**
     * Stage chosen for the next adventure run; a victory moves it to the stage after the one just
     * cleared.
     */
    private int selectedAdventureStage = 0;
    private int lastVictoryStars = 0;
    /**
     * Best star count per adventure stage; it is only ever raised, never lowered.
     */
    private final Map<Integer, Integer> stageStars;
    /**
     * Start time of the current run, used to work out the play duration sent with the score.
     */
    private long runStartMs;

    // ─── CHALLENGE MODE ──────────────────────────────────────────
    private int dailyWins;
    /**
     * Day key of the last daily win counted, so the same day adds at most one win.
     */
    private String dailyClearedKey;

    // ─── THEMES / LEADERBOARD ────────────────────────────────────
    private int selectedTheme;
    private String lbPeriod;
    /**
     * Picks how a new classic best is shown: a locally simulated spotlight when false, a
     * recomputed local rank when true.
     */
    private boolean lbFromServer;

    // ─── BOARD LAYOUT ────────────────────────────────────────────
    private float boardLeft;
    /**
     * Board geometry in view pixels; touch mapping, snapping and effect positions all depend on
     * these staying in step with drawing.
     */
    private float boardSize;
    private float boardTop;
    private float cellSize;
    private float viewW;

    // ─── BOOSTERS ────────────────────────────────────────────────
    // 0 = none, 1 = bomb, 2 = cross zap
    private int activeBoosterMode;

    // ─── DRAG & DROP ─────────────────────────────────────────────
    private int dragTrayIdx;
    /**
     * Index of the tray piece being dragged, or -1 when no drag is in progress.
     */
    private float dragScreenX;
    private float dragScreenY;
    /**
     * snapRow and snapCol are meaningful only while snapValid is true.
     */
    private int snapRow;
    private int snapCol;
    private boolean snapValid;
    /**
     * Filled by engine.previewClears with the rows and columns the snapped piece would complete.
     */
    private final boolean[] previewRows;
    private final boolean[] previewCols;

    // ─── ADS ─────────────────────────────────────────────────────
    // 0 = coins, 1 = revive, 2 = free bomb, 3 = reroll, 4 = free zap, 5 = daily reward, 6 = interstitial
    private int adMode;
    private boolean adGranted;
    /**
     * Screen chosen for the ad flow; every caller shown here passes 1, the play screen.
     */
    private int adReturnScreen;

    // ─── BUTTONS ─────────────────────────────────────────────────
    private final RectF[] traySlots;
    private final RectF btnGameHome;
    private final RectF btnGameRestart;
    private final RectF btnGameCoins;
    private final RectF btnGamePause;
    private final RectF btnBoostBomb;
    private final RectF btnBoostReroll;
    private final RectF btnBoostZap;
    private final RectF btnGameAdBanner;

    /**
     * Colour set for one theme; blocks is indexed by a cell's block colour index when drawing
     * shatter particles.
     */
    private static class ThemePalette {
        final String name;
        final String subtitle;
        final int cost;
        final int bgTop;
        final int bgBot;
        final int boardBg;
        final int cellEmpty;
        final int cellStroke;
        final int accent;
        final int[] blocks;

        ThemePalette(String name, String subtitle, int cost, int bgTop, int bgBot, int boardBg, int cellEmpty,
                int cellStroke, int accent, int[] blocks) {
            this.name = name;
            this.subtitle = subtitle;
            this.cost = cost;
            this.bgTop = bgTop;
            this.bgBot = bgBot;
            this.boardBg = boardBg;
            this.cellEmpty = cellEmpty;
            this.cellStroke = cellStroke;
            this.accent = accent;
            this.blocks = blocks;
        }
    }

    // ─── JUICE ───────────────────────────────────────────────────
    private static class Particle {
        float x;
        float y;
        float vx;
        float vy;
        float life;
        float maxLife;
        int color;
        float size;
    }

    /**
     * Rising score or label popup that fades out over its life.
     */
    private static class FloatText {
        float x;
        float y;
        float vy;
        float life;
        float maxLife;
        String text;
        int color;
        float scale;
    }

    private final List<Particle> particles;
    private final List<FloatText> floatTexts;
    /**
     * shakeTimer and shakeStrength hold the strongest pending shake; boardFlashAlpha is the
     * starting opacity of the board flash.
     */
    private float shakeTimer;
    private float shakeStrength;
    private float boardFlashAlpha;

    /**
     * Always returns true, so every touch is consumed. Checks run in a fixed order: toolbar,
     * boosters, a booster tap on the board, then tray pickup, so the first area that matches wins.
     */
    private boolean handlePlayTouch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            if (btnGameHome.contains(x, y)) {
                sound.playClick();
                screen = 0;
                return true;
            }
            if (btnGameRestart.contains(x, y)) {
                startMode(engine.mode);
                return true;
            }
            if (btnGamePause.contains(x, y)) {
                sound.playClick();
                paused = true;
                return true;
            }
            if (btnGameCoins.contains(x, y)) {
                sound.playClick();
                screen = 3;
                return true;
            }
            // An empty banner rect means no banner is laid out, so the check is skipped.
            if (!btnGameAdBanner.isEmpty() && btnGameAdBanner.contains(x, y)) {
                sound.playClick();
                screen = 3;
                return true;
            }

            // Tapping an active booster again turns it off (1 to 0); tapping the other booster
            // switches modes.
            if (btnBoostBomb.contains(x, y)) {
                sound.playClick();
                activeBoosterMode = activeBoosterMode == 1 ? 0 : 1;
                return true;
            }
            if (btnBoostZap.contains(x, y)) {
                sound.playClick();
                activeBoosterMode = activeBoosterMode == 2 ? 0 : 2;
                return true;
            }
            if (btnBoostReroll.contains(x, y)) {
                // Reroll is charged at once, with no arming step; without enough coins it falls
                // back to the rewarded-ad reroll flow 3.
                activeBoosterMode = 0;
                int needed = monetization.getRerollCost();
                if (walletAgs >= needed) {
                    walletAgs -= needed;
                    engine.useReroll();
                    sound.playPickup();
                    vibrate(25, 140);
                    saveState();
                    spawnPopup(viewW * 0.5f, boardTop + boardSize + 40f, "FRESH TRAY!", Color.rgb(56, 189, 248), 1.0f);
                } else {
                    openAdModal(3, 1);
                }
                return true;
            }

            // Board taps act only while a booster is armed; otherwise the tap falls through to the
            // tray check.
            if (activeBoosterMode != 0
                    && x >= boardLeft && x <= boardLeft + boardSize && y >= boardTop && y <= boardTop + boardSize) {
                // Clamping keeps a touch on the right or bottom edge, where the division gives 8,
                // inside the last cell.
                int col = Math.max(0, Math.min(7, (int) ((x - boardLeft) / cellSize)));
                int row = Math.max(0, Math.min(7, (int) ((y - boardTop) / cellSize)));
                int boosterCost = activeBoosterMode == 1 ? monetization.getBombCost() : monetization.getZapCost();
                if (walletAgs >= boosterCost) {
                    walletAgs -= boosterCost;
                    BrikkoEngine.MoveResult result = activeBoosterMode == 1 ? engine.useBomb(row, col) : engine.useLineZap(row, col);
                    // The booster is disarmed after one use, so each blast needs a new tap on the
                    // booster button.
                    activeBoosterMode = 0;
                    sound.playBomb();
                    vibrate(45, 220);
                    triggerShake(0.24f, 18f);
                    boardFlashAlpha = 0.7f;
                    spawnCellShatter(result.clearedCells);
                    spawnPopup(boardLeft + (col + 0.5f) * cellSize, boardTop + (row + 0.5f) * cellSize, "+" + result.pointsGained + " BLAST!", Color.rgb(251, 191, 36), 1.2f);
                    handlePostMove(result);
                } else {
                    // Not enough coins: offer the booster for a rewarded ad
                    int flow = activeBoosterMode == 1 ? 2 : 4;
                    activeBoosterMode = 0;
                    openAdModal(flow, 1);
                }
                return true;
            }

            for (int i = 0; i < 3; i++) {
                // Used or empty slots cannot be picked up; picking a piece also disarms any
                // booster.
                if (traySlots[i].contains(x, y) && engine.tray[i] != null && !engine.tray[i].used) {
                    activeBoosterMode = 0;
                    dragTrayIdx = i;
                    dragScreenX = x;
                    dragScreenY = y;
                    updateSnapPosition();
                    sound.playPickup();
                    vibrate(14, 90);
                    return true;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE && dragTrayIdx >= 0) {
            dragScreenX = x;
            dragScreenY = y;
            updateSnapPosition();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragTrayIdx >= 0) {
                if (snapValid) {
                    BrikkoEngine.MoveResult result = engine.placePiece(dragTrayIdx, snapRow, snapCol);
                    if (result.placed) {
                        sound.playPlace();
                        vibrate(18, 120);
                        if (result.linesCleared > 0) {
                            sound.playClear(result.comboCount, result.linesCleared);
                            vibrate(32, 190);
                            // Two or more lines give a longer, stronger shake (0.25, 15) than a
                            // single line (0.14, 8).
                            triggerShake(result.linesCleared >= 2 ? 0.25f : 0.14f, result.linesCleared >= 2 ? 15f : 8f);
                            if (result.linesCleared >= 2 || result.allClear) {
                                boardFlashAlpha = 0.65f;
                            }
                            spawnCellShatter(result.clearedCells);

                            // For example, comboCount 3 and 240 points give "COMBO ×3  +240" at
                            // scale 1.35; an all clear shows its fixed text and ignores
                            // pointsGained.
                            String text = result.allClear ? "ALL CLEAR +500!" : (result.comboCount >= 2 ? "COMBO ×" + result.comboCount + "  +" : "+") + result.pointsGained;
                            spawnPopup(viewW * 0.5f, boardTop + boardSize * 0.45f, text, Color.rgb(253, 224, 71), result.comboCount >= 3 || result.allClear ? 1.35f : 1.1f);
                        }
                        handlePostMove(result);
                    }
                }
                // The drag is always ended here, whether or not the placement succeeded.
                dragTrayIdx = -1;
                snapValid = false;
            }
        }
        return true;
    }

    /**
     * Works out the top-left cell under the dragged piece. Example: cellSize 40, boardLeft 20, a
     * piece 3 wide, finger x 200 gives round((200-60-20)/40) = col 3. With finger y 500, boardTop
     * 100 and a piece 2 tall, pieceY is 420 and round((420-40-100)/40) = row 7.
     */
    private void updateSnapPosition() {
        // Reset first, so a position the engine rejects leaves no stale snap behind; the preview
        // arrays are refreshed only on a valid snap.
        snapValid = false;
        if (dragTrayIdx < 0 || engine.tray[dragTrayIdx] == null) return;
        BrikkoEngine.Piece piece = engine.tray[dragTrayIdx];
        // The piece is drawn two cells above the finger
        float pieceY = dragScreenY - cellSize * 2f;
        int col = Math.round((dragScreenX - (piece.cols * cellSize * 0.5f) - boardLeft) / cellSize);
        int row = Math.round((pieceY - (piece.rows * cellSize * 0.5f) - boardTop) / cellSize);
        if (engine.canPlace(piece, row, col)) {
            snapRow = row;
            snapCol = col;
            snapValid = true;
            engine.previewClears(piece, row, col, previewRows, previewCols);
        }
    }

    /**
     * Shared end step for placements and booster blasts; it always saves, even when nothing was
     * earned.
     */
    private void handlePostMove(BrikkoEngine.MoveResult result) {
        if (result.coinsEarned > 0) walletAgs += result.coinsEarned;
        if (engine.mode == 0 && engine.score > bestClassicScore) {
            bestClassicScore = engine.score;
            // Runs only in mode 0, and only when the run beats the stored classic best.
            if (!lbFromServer) buildLocalSimulatedSpotlight("DAILY");
            else computeLocalMyRank();
        }

        // Quest ids: 0 counts cleared lines, 1 counts combo moves, 2 counts points.
        if (result.linesCleared > 0) retention.addQuestProgress(0, result.linesCleared);
        if (result.comboCount >= 2) retention.addQuestProgress(1, 1);
        if (result.pointsGained > 0) retention.addQuestProgress(2, result.pointsGained);

        if (result.stageVictory) {
            sound.playVictory();
            if (engine.mode == 1) {
                lastVictoryStars = engine.computeVictoryStars();
                int prevStars = getStageStars(engine.adventureStage);
                // Stars only go up. For example, stored 2 and a new 3 stores 3, while stored 2 and
                // a new 1 keeps 2.
                if (lastVictoryStars > prevStars) stageStars.put(engine.adventureStage, lastVictoryStars);
                // Unlocks the next stage only when the cleared stage is at or beyond the current
                // frontier; replaying an earlier stage leaves the frontier alone.
                if (engine.adventureStage >= adventureStage) adventureStage = engine.adventureStage + 1;
                selectedAdventureStage = engine.adventureStage + 1;
            } else if (engine.mode == 2) {
                String key = RetentionEngine.localDayKey(0);
                if (!key.equals(dailyClearedKey)) {
                    dailyClearedKey = key;
                    dailyWins++;
                }
            }
            // Duration has a floor of 5000 ms; a 3200 ms run is reported as 5000.
            api.reportGameScore(engine.score, Math.max(5000L, System.currentTimeMillis() - runStartMs), engine.totalLinesCleared, engine.maxCombo, null);
        } else if (result.noMovesLeft) {
            sound.playFail();
            api.reportGameScore(engine.score, Math.max(5000L, System.currentTimeMillis() - runStartMs), engine.totalLinesCleared, engine.maxCombo, null);
        }
        saveState();
    }

    /**
     * Clears the board centre through the engine as a second chance; it shows blast effects and
     * saves, but skips handlePostMove, so no coins, quests or score report come from it.
     */
    private void applyRevive() {
        BrikkoEngine.MoveResult result = engine.reviveClearCenter();
        sound.playBomb();
        vibrate(45, 220);
        triggerShake(0.28f, 20f);
        boardFlashAlpha = 0.85f;
        spawnCellShatter(result.clearedCells);
        spawnPopup(viewW * 0.5f, boardTop + boardSize * 0.5f, "SECOND CHANCE BLAST!", Color.rgb(52, 211, 153), 1.25f);
        saveState();
    }

    /**
     * Either plays an interstitial first (flow 6, whose callback restarts the mode) or restarts at
     * once.
     */
    private void finishRunAndRestart() {
        if (monetization.onGameFinishedShouldShowInterstitial()) {
            openAdModal(6, 1);
        } else {
            startMode(engine.mode);
        }
    }

    /**
     * adGranted is reset for each new modal so that the watch bookkeeping in completeAdReward runs
     * once per ad. The activity is null when the view's context is not an Activity.
     */
    private void openAdModal(int flowMode, int returnScreen) {
        adMode = flowMode;
        adReturnScreen = returnScreen;
        adGranted = false;
        Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
        if (adMode == 6) {
            AgsAdMobHelper.showInterstitial(activity, new Runnable() {
                @Override
                public void run() {
                    completeAdReward();
                }
            });
        } else {
            AgsAdMobHelper.showRewarded(activity, new Runnable() {
                @Override
                public void run() {
                    completeAdReward();
                }
            }, null);
        }
    }

    /**
     * Runs from the ad callback. Flow 6 only restarts the run; the other codes grant the reward
     * and pick the screen to show afterward.
     */
    private void completeAdReward() {
        if (adMode == 6) {
            startMode(engine.mode);
            return;
        }
        // The guard keeps a repeated callback from counting the same ad twice in monetization and
        // retention.
        if (!adGranted) {
            adGranted = true;
            monetization.markRewardedAdWatched();
            retention.onRewardedAdWatched();
        }
        if (adMode == 1) {
            screen = 1;
            applyRevive();
        } else if (adMode == 2) {
            screen = 1;
            // Adds exactly the booster's price and arms it, so the next board tap takes those
            // coins back and the blast costs the player nothing.
            walletAgs += monetization.getBombCost();
            activeBoosterMode = 1;
            Toast.makeText(getContext(), "Free Bomb ready! Tap any cell!", Toast.LENGTH_SHORT).show();
        } else if (adMode == 4) {
            screen = 1;
            walletAgs += monetization.getZapCost();
            activeBoosterMode = 2;
            Toast.makeText(getContext(), "Free Cross Zap ready! Tap any cell!", Toast.LENGTH_SHORT).show();
        } else if (adMode == 3) {
            screen = 1;
            engine.useReroll();
            sound.playPickup();
        } else if (adMode == 5) {
            int bonus = retention.claimDailyReward(true);
            walletAgs += bonus;
            sound.playCoin();
            saveState();
            screen = 4;
        } else if (adMode == 0) {
            walletAgs += monetization.getRewardedAdCoins();
            sound.playCoin();
            saveState();
            screen = 3;
        }
    }

    /**
     * Five particles per cleared cell. Speeds range from 160 to 600, with an extra -180 on vy
     * giving an upward bias, and lives range from 0.42 to 0.67.
     */
    private void spawnCellShatter(List<int[]> cells) {
        ThemePalette theme = THEMES[selectedTheme];
        for (int[] c : cells) {
            // c = {row, col, block color index}
            float centerX = boardLeft + (c[1] + 0.5f) * cellSize;
            float centerY = boardTop + (c[0] + 0.5f) * cellSize;
            // Colour index 0 is clamped to slot 0; larger indices are made 1-based to 0-based and
            // wrapped. Index 7 with five colours picks (7-1)%5 = 1.
            int colorVal = theme.blocks[Math.max(0, c[2] - 1) % theme.blocks.length];

            for (int i = 0; i < 5; i++) {
                Particle p = new Particle();
                p.x = centerX;
                p.y = centerY;
                double angle = Math.random() * Math.PI * 2;
                float speed = 160f + (float) (Math.random() * 440f);
                p.vx = (float) Math.cos(angle) * speed;
                p.vy = (float) Math.sin(angle) * speed - 180f;
                p.size = cellSize * (0.18f + (float) Math.random() * 0.16f);
                p.maxLife = 0.42f + (float) Math.random() * 0.25f;
                p.life = p.maxLife;
                p.color = colorVal;
                particles.add(p);
            }
        }
    }

    /**
     * Popups start at the given point and move -120 on y per unit of life for a life of 1.05.
     */
    private void spawnPopup(float x, float y, String text, int color, float scale) {
        FloatText ft = new FloatText();
        ft.x = x;
        ft.y = y;
        ft.vy = -120f;
        ft.maxLife = 1.05f;
        ft.life = ft.maxLife;
        ft.text = text;
        ft.color = color;
        ft.scale = scale;
        floatTexts.add(ft);
    }

    /**
     * Taking the maximum of each value means a weaker shake never shortens or weakens one already
     * running. For example, a running 0.2/8 combined with a new 0.14/15 gives 0.2/15.
     */
    private void triggerShake(float duration, float strength) {
        shakeTimer = Math.max(shakeTimer, duration);
        shakeStrength = Math.max(shakeStrength, strength);
    }

    /**
     * Handle OAuth redirect URI from external browser (Google Sign-In return).
     */
    public void handleOAuthRedirect(Uri uri) {
        // Any URI that is not a Google redirect is ignored with no message shown.
        if (!GoogleOAuthHelper.isGoogleRedirect(uri)) return;
        final Context ctx = getContext();
        Toast.makeText(ctx, "Completing Google Sign-In...", Toast.LENGTH_SHORT).show();
        GoogleOAuthHelper.handleRedirectUri(uri, prefs, api, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject payload) {
                // Keeps the larger of the local and cloud balances, so signing in never lowers the
                // wallet. It is saved before the cloud progress sync and the leaderboard reload
                // run.
                walletAgs = Math.max(walletAgs, api.getCloudCoins());
                saveState();
                syncCloudProgress(true, false);
                loadSpotlight(lbPeriod, true, false);
                sound.playVictory();
                Toast.makeText(ctx,
                    "Signed in with Google as @" + api.getUsername(),
                    Toast.LENGTH_LONG).show();
            }
            @Override
            public void onError(String message) {
                Toast.makeText(ctx,
                    "Google Sign-In failed: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
