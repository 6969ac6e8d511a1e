/*
 * A SurfaceView that works as a screen state machine for a block puzzle game. The integer screen
 * field picks which group of hit rectangles a touch is tested against. Each tap may change the
 * screen, start a run, spend or credit the AGS wallet, or open a dialog. During an active,
 * unpaused run every touch action goes to play handling; everywhere else only ACTION_DOWN is acted
 * on. Wallet, theme and settings changes are usually followed by saveState so they persist, and
 * the purchase and invite callbacks change walletAgs and then save too.
 */
package com.zentavel.brikko;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.Toast;
import org.json.JSONObject;

public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {

    /**
     * Holds one theme's display colours and its AGS price; the themes screen indexes these by the
     * same position as themeCards and unlockedThemes.
     */
    private static class ThemePalette {
        final String name;
        final String subtitle;
        /**
         * A locked theme is bought on screen 2 only when walletAgs is at least this value, and the
         * amount is deducted in the same tap.
         */
        final int cost;
        final int bgTop;
        final int bgBot;
        final int boardBg;
        final int cellEmpty;
        final int cellStroke;
        final int accent;
        /**
         * The array passed in is stored as given, not copied.
         */
        final int[] blocks;

        ThemePalette(String name, String subtitle, int cost, int bgTop, int bgBot, int boardBg,
                     int cellEmpty, int cellStroke, int accent, int[] blocks) {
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

    private final BrikkoEngine engine = new BrikkoEngine();
    /**
     * Drives the whole dispatch in onTouchEvent; the codes are listed above that method.
     */
    private int screen;
    /**
     * paused only matters on screen 1, where it diverts touches from play handling to the pause
     * modal. onboardingDone becomes true through either Next on the last step or Skip, and is
     * saved in both cases.
     */
    private boolean paused, onboardingDone;
    /**
     * Runs from 0 to 2; Next increments it until it reaches 2, and the next Next finishes
     * onboarding.
     */
    private int onboardingStep;
    /**
     * Spend paths check the balance before subtracting, while purchase callbacks clamp the result
     * at zero.
     */
    private int walletAgs;
    /**
     * Highest unlocked adventure stage: a browser tile for stage s is playable only when s <=
     * adventureStage, and the value also sets the browser's page limit.
     */
    private int adventureStage;
    /**
     * Tile chosen in the stage browser; Play or a second tap on the same tile starts it.
     */
    private int selectedAdventureStage;
    /**
     * Zero-based page of 15 stage tiles.
     */
    private int stageBrowserPage;
    private int selectedTheme;
    private final boolean[] unlockedThemes;
    private boolean hapticsEnabled;
    /**
     * Holds one of "DAILY", "MONTHLY" or "YEARLY"; it is used by refresh, report and the reload
     * after sign-out.
     */
    private String lbPeriod;
    /**
     * Time of the last accepted manual refresh; a rejected tap does not update it.
     */
    private long lastManualLbRefreshMs;

    /**
     * The ad screen's continue button does nothing until this reaches zero or below.
     */
    private float adCountdown;
    /**
     * Set through openAdModal(mode, returnScreen). Calls here use mode 0 from the shop, 1 for
     * revive and 5 for the doubled daily reward; mode 6 is the only one whose purchase callback
     * jumps back to adReturnScreen.
     */
    private int adMode, adReturnScreen;

    /**
     * Hit areas are tested with contains; the ones that may be hidden are also checked with
     * isEmpty first, so a collapsed rectangle never takes a tap.
     */
    private final RectF btnHomeProfile, btnHomeRank;
    private final RectF btnHomeGuide;
    private final RectF btnHomeChampFlash;
    private final RectF btnHomeCoins, btnHomeSettings;
    private final RectF btnPlayClassic, btnPlayAdventure;
    private final RectF btnHomeAdvStat, btnHomeAdvMap;
    private final RectF btnPlayDaily;
    private final RectF btnHomeMissionStrip;
    private final RectF btnHomeAdBanner;
    /**
     * Four bottom tabs; indices 0 to 3 open themes, shop, daily and settings.
     */
    private final RectF[] navTabs;
    /**
     * On page p, tile i stands for stage p * 15 + 1 + i.
     */
    private final RectF[] stageTileRects;
    private final RectF btnStagePrev, btnStageNext, btnStagePlay;

    private final RectF btnOnboardNext, btnOnboardSkip;
    private final RectF btnModalPrimary, btnModalSecondary;
    private final RectF btnModalTertiary;
    private final RectF btnBack;
    private final RectF btnSubAdBanner;
    private final RectF btnLbRefresh, btnLbEditMsg, btnLbReportMsg, btnLbSignIn;
    /**
     * Order matches the LB_PERIODS array in onTouchEvent, so tab t loads period t.
     */
    private final RectF[] btnLbTabs;
    private final RectF[] themeCards;

    private final RectF btnShopStarter, btnShopNoAds;
    private final RectF[] shopPackBtns;
    private final RectF btnShopRewardAd, btnShopBack;

    private final RectF btnDaily1x, btnDaily2x;
    /**
     * Only the first three entries are tested.
     */
    private final RectF[] dailyQuestBtns;

    private final RectF btnSetSfx, btnSetMusic, btnSetHaptics;
    private final RectF btnSetPush, btnSetAuth, btnSetSync;
    private final RectF btnSetInvite, btnSetGuide, btnSetSignOut;
    private final RectF btnAdContinue, btnAdRemoveAds;

    private final SoundEngine sound;
    private final AgsApiClient api;
    private final MonetizationManager monetization;
    private final RetentionEngine retention;

    // Screens: 0 home, 1 play, 2 themes, 3 shop, 4 daily, 5 settings, 6 ad, 7 leaderboard,
    // 8 onboarding, 9 stage browser.
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Raw view coordinates are compared directly with the RectF hit areas, so those rectangles
        // must be in the same pixel space.
        float tx = e.getX(), ty = e.getY();
        int action = e.getActionMasked();
        // Only in a live run does every masked action (down, move, up) reach handlePlayTouch,
        // whose result is returned as is.
        if (screen == 1 && !paused && !engine.gameOver && !engine.stageWon) {
            return handlePlayTouch(action, tx, ty);
        }
        // Later actions in a gesture are swallowed with true. Returning true for ACTION_DOWN is
        // also what keeps the rest of the gesture coming to this view.
        if (action != MotionEvent.ACTION_DOWN) return true;

        if (screen == 8) {
            if (btnOnboardNext.contains(tx, ty)) { sound.playClick();
                // Three Next taps from step 0 go 0 to 1, then 1 to 2, then finish onboarding and
                // return home.
                if (onboardingStep < 2) onboardingStep++; else { onboardingDone = true; saveState(); screen = 0; } }
            else if (btnOnboardSkip.contains(tx, ty)) { sound.playClick(); onboardingDone = true; saveState(); screen = 0; }
            return true;
        }
        if (screen == 0) {
            // A logged-in player goes to settings; otherwise the auth dialog opens instead.
            if (btnHomeProfile.contains(tx, ty)) { sound.playClick(); if (api.isLoggedIn()) screen = 5; else openAuthDialog(); }
            else if (btnHomeRank.contains(tx, ty)) openLeaderboard();
            else if (btnHomeChampFlash.contains(tx, ty)) { lbPeriod = "DAILY"; openLeaderboard(); }
            else if (btnHomeGuide.contains(tx, ty)) { sound.playClick(); onboardingStep = 0; screen = 8; }
            else if (btnHomeCoins.contains(tx, ty)) { sound.playClick(); screen = 3; }
            else if (btnHomeSettings.contains(tx, ty)) { sound.playClick(); screen = 5; }
            else if (btnHomeAdvStat.contains(tx, ty)) openStageBrowser();
            else if (btnHomeAdvMap.contains(tx, ty)) openStageBrowser();
            else if (btnPlayClassic.contains(tx, ty)) startMode(0);
            else if (btnPlayAdventure.contains(tx, ty)) startAdventureStage(adventureStage);
            else if (btnPlayDaily.contains(tx, ty)) startMode(2);
            else if (btnHomeMissionStrip.contains(tx, ty)) { sound.playClick(); screen = 4; }
            else if (!btnHomeAdBanner.isEmpty() && btnHomeAdBanner.contains(tx, ty)) {
                sound.playClick();
                if (monetization.areAdsRemoved()) {
                    api.showInviteAndProfileDialog(getContext(), "brikko", "Brikko", new AgsApiClient.ApiCallback() {
                        @Override public void onSuccess(JSONObject json) {
                            // A missing coinsAwarded key credits 0, but the coin sound and the
                            // save still happen.
                            walletAgs += json.optInt("coinsAwarded", 0); sound.playCoin(); saveState();
                        }
                        // Errors leave the wallet unchanged and show nothing.
                        @Override public void onError(String message) { }
                    });
                } else {
                    screen = 3;
                }
            }
            else if (navTabs[0].contains(tx, ty)) { sound.playClick(); screen = 2; }
            else if (navTabs[1].contains(tx, ty)) { sound.playClick(); screen = 3; }
            else if (navTabs[2].contains(tx, ty)) { sound.playClick(); screen = 4; }
            else if (navTabs[3].contains(tx, ty)) { sound.playClick(); screen = 5; }
            return true;
        }
        // Reaching here on screen 1 means the run is paused, won or over, because a live run
        // returned earlier.
        if (screen == 1) {
            if (paused) {
                if (btnModalPrimary.contains(tx, ty)) { sound.playClick(); paused = false; }
                else if (btnModalSecondary.contains(tx, ty)) startMode(engine.mode);
                else if (btnModalTertiary.contains(tx, ty)) { sound.playClick(); paused = false; screen = 0; }
                return true;
            }
            if (engine.stageWon) {
                if (btnModalPrimary.contains(tx, ty)) {
                    // Adventure moves on to the next stage number; any other mode restarts mode 0.
                    if (engine.mode == 1) startAdventureStage(engine.adventureStage + 1);
                    else startMode(0);
                } else if (btnModalSecondary.contains(tx, ty)) {
                    if (engine.mode == 1) openStageBrowser();
                    else { sound.playClick(); screen = 0; }
                } else if (!btnModalTertiary.isEmpty() && btnModalTertiary.contains(tx, ty)) {
                    sound.playClick();
                    screen = 0;
                }
                return true;
            }
            if (engine.gameOver) {
                // A revive is offered once per run; after reviveUsed the modal offers only restart
                // or home.
                if (!engine.reviveUsed) {
                    // Mode 1 is the ad revive, and the ad screen returns to play (screen 1).
                    if (btnModalPrimary.contains(tx, ty)) openAdModal(1, 1);
                    else if (btnModalSecondary.contains(tx, ty)) {
                        int cost = monetization.getReviveCost();
                        // With 40 AGS and a cost of 50, only the toast appears and nothing is
                        // deducted. The cost is subtracted before applyRevive runs.
                        if (walletAgs >= cost) {
                            walletAgs -= cost;
                            applyRevive();
                        } else {
                            Toast.makeText(getContext(), "Need " + cost + " AGS — try Free Ad Revive!", Toast.LENGTH_SHORT).show();
                        }
                    } else if (btnModalTertiary.contains(tx, ty)) finishRunAndRestart();
                } else {
                    if (btnModalPrimary.contains(tx, ty)) finishRunAndRestart();
                    else if (btnModalSecondary.contains(tx, ty)) { sound.playClick(); screen = 0; }
                }
                return true;
            }
        }
        if (screen == 9) {
            if (btnBack.contains(tx, ty)) { sound.playClick(); screen = 0; return true; }
            if (!monetization.areAdsRemoved() && !btnSubAdBanner.isEmpty() && btnSubAdBanner.contains(tx, ty)) {
                sound.playClick(); screen = 3; return true;
            }
            // At least pages 0 to 2 are always reachable, and more open as stages are cleared. For
            // example, adventureStage 47 gives 1 + 3 = 4, so pages 0 to 4.
            int maxPage = Math.max(2, 1 + adventureStage / 15);
            if (btnStagePrev.contains(tx, ty)) {
                if (stageBrowserPage > 0) { stageBrowserPage--; sound.playClick(); }
                return true;
            }
            if (btnStageNext.contains(tx, ty)) {
                if (stageBrowserPage < maxPage) { stageBrowserPage++; sound.playClick(); }
                return true;
            }
            if (btnStagePlay.contains(tx, ty)) {
                startAdventureStage(selectedAdventureStage);
                return true;
            }
            // Page 0 shows stages 1 to 15 and page 1 shows stages 16 to 30.
            int base = stageBrowserPage * 15 + 1;
            for (int i = 0; i < stageTileRects.length; i++) {
                if (stageTileRects[i].contains(tx, ty)) {
                    int s = base + i;
                    // The first tap on an unlocked tile selects it; a second tap on the same tile
                    // starts it.
                    if (s <= adventureStage) {
                        sound.playClick();
                        if (selectedAdventureStage == s) startAdventureStage(s);
                        else selectedAdventureStage = s;
                    } else {
                        sound.playClick();
                        // Tiles past 30 get a special message while stage 30 is still uncleared.
                        // Otherwise the message names the previous stage: with adventureStage 12,
                        // tapping stage 14 says "Clear Stage 13".
                        if (s > 30 && adventureStage <= 30) {
                            Toast.makeText(getContext(), "Clear Stage 30 to unlock ∞ Infinite Procedural Mode!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "Clear Stage " + (s - 1) + " to unlock Stage " + s, Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                }
            }
            // Taps that miss every control are still consumed.
            return true;
        }
        if (screen == 2) {
            if (btnBack.contains(tx, ty)) { sound.playClick(); screen = 0; return true; }
            if (!monetization.areAdsRemoved() && !btnSubAdBanner.isEmpty() && btnSubAdBanner.contains(tx, ty)) {
                sound.playClick(); screen = 3; return true;
            }
            // Loops over THEMES, so themeCards and unlockedThemes need at least THEMES.length
            // entries.
            for (int i = 0; i < THEMES.length; i++) {
                if (themeCards[i].contains(tx, ty)) {
                    // An owned theme is only selected. A locked one is bought only when
                    // affordable: deduct, unlock, select, then save.
                    if (unlockedThemes[i]) { selectedTheme = i; sound.playClick(); saveState(); }
                    else if (walletAgs >= THEMES[i].cost) {
                        walletAgs -= THEMES[i].cost;
                        unlockedThemes[i] = true;
                        selectedTheme = i;
                        sound.playVictory();
                        saveState();
                        Toast.makeText(getContext(), THEMES[i].name + " unlocked!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "Need " + THEMES[i].cost + " AGS!", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            }
        }
        if (screen == 3) {
            // The shop uses its own back button rather than the shared btnBack.
            if (btnShopBack.contains(tx, ty)) { sound.playClick(); screen = 0; return true; }
            if (btnShopStarter.contains(tx, ty)) {
                monetization.showStarterBundleDialog(getContext(), new MonetizationManager.PurchaseCallback() {
                    @Override public void onCoinsGranted(int coins, boolean adsRemoved) {
                        // Math.max keeps the balance at zero or above if a grant is negative; for
                        // example, 30 plus -50 ends at 0.
                        walletAgs = Math.max(0, walletAgs + coins); sound.playVictory(); saveState();
                    }
                });
                return true;
            }
            if (btnShopNoAds.contains(tx, ty)) {
                monetization.showNoAdsDialog(getContext(), walletAgs, new MonetizationManager.PurchaseCallback() {
                    @Override public void onCoinsGranted(int coins, boolean adsRemoved) {
                        walletAgs = Math.max(0, walletAgs + coins); sound.playVictory(); saveState();
                    }
                });
                return true;
            }
            if (btnShopRewardAd.contains(tx, ty)) {
                // Rewarded ads are capped per day; when allowed, mode 0 opens and the ad screen
                // returns to the shop.
                if (monetization.getRemainingRewardedToday() <= 0) {
                    Toast.makeText(getContext(), "Daily free ad limit reached!", Toast.LENGTH_SHORT).show();
                } else openAdModal(0, 3);
                return true;
            }
            for (int i = 0; i < shopPackBtns.length; i++) {
                if (shopPackBtns[i].contains(tx, ty)) {
                    // The pack index i tells the dialog which coin pack was tapped.
                    monetization.showCoinPackDialog(getContext(), i, new MonetizationManager.PurchaseCallback() {
                        @Override public void onCoinsGranted(int coins, boolean adsRemoved) {
                            walletAgs = Math.max(0, walletAgs + coins); sound.playCoin(); saveState();
                        }
                    });
                    return true;
                }
            }
        }
        if (screen == 4) {
            if (btnBack.contains(tx, ty)) { sound.playClick(); screen = 0; return true; }
            if (!monetization.areAdsRemoved() && !btnSubAdBanner.isEmpty() && btnSubAdBanner.contains(tx, ty)) {
                sound.playClick(); screen = 3; return true;
            }
            // The button must be hit and the reward must be available. If it is not available, the
            // tap falls through to the 2x check and then the quest loop.
            if (btnDaily1x.contains(tx, ty) && retention.isDailyRewardAvailable()) {
                int amt = retention.claimDailyReward(false);
                walletAgs += amt;
                sound.playCoin();
                saveState();
                Toast.makeText(getContext(), "+" + amt + " AGS claimed!", Toast.LENGTH_SHORT).show();
            } else if (btnDaily2x.contains(tx, ty) && retention.isDailyRewardAvailable()) {
                // The doubled claim goes through the ad screen in mode 5 and returns to screen 4.
                openAdModal(5, 4);
            } else {
                // The loop does not break, but a tap lands in at most one quest area, so at most
                // one ready quest is claimed.
                for (int i = 0; i < 3; i++) {
                    if (dailyQuestBtns[i].contains(tx, ty) && retention.isQuestReady(i)) {
                        int amt = retention.claimQuest(i);
                        walletAgs += amt;
                        sound.playCoin();
                        saveState();
                        Toast.makeText(getContext(), "Mission Complete: +" + amt + " AGS!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return true;
        }
        if (screen == 7) {
            if (btnBack.contains(tx, ty)) { sound.playClick(); screen = 0; return true; }
            if (!monetization.areAdsRemoved() && !btnSubAdBanner.isEmpty() && btnSubAdBanner.contains(tx, ty)) {
                sound.playClick(); screen = 3; return true;
            }
            if (btnLbRefresh.contains(tx, ty)) {
                sound.playClick();
                long now = System.currentTimeMillis();
                // There is a 15000 ms throttle. A tap 9000 ms after the last accepted refresh only
                // shows the toast, and because the timestamp is kept, the window still runs from
                // that earlier refresh.
                if (now - lastManualLbRefreshMs < 15000) {
                    Toast.makeText(getContext(), "Already up to date — try again in a few seconds", Toast.LENGTH_SHORT).show();
                } else {
                    lastManualLbRefreshMs = now;
                    loadSpotlight(lbPeriod, true, true);
                }
                return true;
            }
            final String[] LB_PERIODS = {"DAILY", "MONTHLY", "YEARLY"};
            for (int t = 0; t < LB_PERIODS.length; t++) {
                if (btnLbTabs[t].contains(tx, ty)) {
                    sound.playClick();
                    loadSpotlight(LB_PERIODS[t], false, false);
                    return true;
                }
            }
            if (!btnLbSignIn.isEmpty() && btnLbSignIn.contains(tx, ty)) {
                sound.playClick();
                openAuthDialog();
                return true;
            }
            if (!btnLbEditMsg.isEmpty() && btnLbEditMsg.contains(tx, ty)) {
                sound.playClick();
                openEditChampionMessageDialog();
                return true;
            }
            if (!btnLbReportMsg.isEmpty() && btnLbReportMsg.contains(tx, ty)) {
                sound.playClick();
                // The report targets the period in lbPeriod and passes a null callback, so the
                // thank-you toast appears regardless of the outcome.
                api.reportChampionMessage(lbPeriod, "player_report", null);
                Toast.makeText(getContext(), "Champion message reported for review. Thank you!", Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        if (screen == 5) {
            if (btnBack.contains(tx, ty)) { sound.playClick(); screen = 0; }
            else if (!monetization.areAdsRemoved() && !btnSubAdBanner.isEmpty() && btnSubAdBanner.contains(tx, ty)) {
                sound.playClick(); screen = 3;
            }
            else if (btnSetSfx.contains(tx, ty)) { sound.setMuted(!sound.isMuted()); saveState(); sound.playClick(); }
            else if (btnSetMusic.contains(tx, ty)) { sound.setMusicMuted(!sound.isMusicMuted()); saveState(); sound.playClick(); }
            else if (btnSetHaptics.contains(tx, ty)) { hapticsEnabled = !hapticsEnabled; saveState(); vibrate(22, 120); sound.playClick(); }
            else if (btnSetPush.contains(tx, ty)) { retention.cycleNotifFrequency(adventureStage); sound.playClick(); }
            else if (btnSetAuth.contains(tx, ty)) { openAuthDialog(); }
            else if (btnSetSync.contains(tx, ty)) { syncCloudProgress(true, true); }
            else if (btnSetInvite.contains(tx, ty)) {
                api.showInviteAndProfileDialog(getContext(), "brikko", "Brikko", new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject json) { walletAgs += json.optInt("coinsAwarded", 0); sound.playCoin(); saveState(); }
                    @Override public void onError(String message) { }
                });
            }
            else if (btnSetGuide.contains(tx, ty)) { sound.playClick(); onboardingStep = 0; screen = 8; }
            else if (!btnSetSignOut.isEmpty() && btnSetSignOut.contains(tx, ty)) {
                api.signOut(); sound.playClick();
                // Reloads the current period so the leaderboard reflects the signed-out state.
                loadSpotlight(lbPeriod, false, false);
                Toast.makeText(getContext(), "Signed out", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (screen == 6) {
            if (!btnAdRemoveAds.isEmpty() && btnAdRemoveAds.contains(tx, ty)) {
                monetization.showNoAdsDialog(getContext(), walletAgs, new MonetizationManager.PurchaseCallback() {
                    @Override public void onCoinsGranted(int coins, boolean adsRemoved) {
                        walletAgs = Math.max(0, walletAgs + coins); saveState();
                        // Only an ad opened in mode 6 leaves the ad screen after a purchase, and
                        // it goes to the screen stored in adReturnScreen.
                        if (adMode == 6) screen = adReturnScreen;
                    }
                });
            } else if (btnAdContinue.contains(tx, ty) && adCountdown <= 0f) {
                completeAdReward();
            }
        }
        // Every unmatched press is still reported as handled.
        return true;
    }

}
