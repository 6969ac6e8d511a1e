/*
 * Drives the game view's menus by tapping the centres of the RectF hit areas it keeps in private
 * fields, then reads its state back by reflection. The tests cover the onboarding steps and their
 * stored flag, back-key handling on each screen, the pause overlay's three buttons, theme purchase
 * and equipping, and paging and selection in the stage browser. restart() rebuilds the game from
 * stored preferences to check what persists.
 */
package com.zentavel.brikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Onboarding guide, back key, pause overlay, themes and the stage browser, driven by taps. */
public class ScreensTest extends GameTestBase {

    /**
     * Taps the centre of a hit rectangle, so the tap lands inside it whatever its size.
     */
    private void tapRect(RectF r) {
        tapAt(r.centerX(), r.centerY());
    }

    private void tapIn(String array, int i) {
        // The view's RectF array field with this name, read by reflection; i picks a tab, card or
        // tile.
        RectF[] rects = get(view, array);
        tapRect(rects[i]);
    }

    private void back() {
        activity.onBackPressed();
        // Two frames let the view act on the back press before the test reads its state.
        frames(2);
    }

    private boolean prefOnboarded() {
        // The stored flag that keeps the guide from showing on the next launch.
        return prefs().getBoolean("onboarding_done", false);
    }

    private void skipGuide() {
        tap("btnOnboardSkip");
        assertEquals(BrikkoGameView.SCR_HOME, screen());
    }

    @Test
    public void guideNextThreeTimesEndsHomeAndIsRemembered() {
        assertEquals(BrikkoGameView.SCR_ONBOARDING, screen());
        tap("btnOnboardNext");
        tap("btnOnboardNext");
        // Two Next taps reach step 2, and the guide stays open until one more tap.
        assertEquals(2, (int) get(view, "onboardingStep"));
        assertEquals(BrikkoGameView.SCR_ONBOARDING, screen());
        tap("btnOnboardNext");
        assertEquals(BrikkoGameView.SCR_HOME, screen());
        assertTrue(prefOnboarded());
        // Rebuilds the game from stored state; the stored flag sends it straight to home.
        restart();
        assertEquals(BrikkoGameView.SCR_HOME, screen());
    }

    @Test
    public void guideBackStepsBackAndReopensFromHomeAndSettings() {
        tap("btnOnboardNext");
        // Back from step 1 goes to step 0 and leaves the guide open.
        back();
        assertEquals(0, (int) get(view, "onboardingStep"));
        assertEquals(BrikkoGameView.SCR_ONBOARDING, screen());
        // Back at step 0 finishes the guide, as SKIP does.
        back();
        assertEquals(BrikkoGameView.SCR_HOME, screen());
        assertTrue(prefOnboarded());

        // Reopening the guide from home or settings starts again at step 0.
        tap("btnHomeGuide");
        assertEquals(BrikkoGameView.SCR_ONBOARDING, screen());
        assertEquals(0, (int) get(view, "onboardingStep"));
        skipGuide();

        tap("btnHomeSettings");
        assertEquals(BrikkoGameView.SCR_SETTINGS, screen());
        tap("btnSetGuide");
        assertEquals(BrikkoGameView.SCR_ONBOARDING, screen());
        skipGuide();
    }

    @Test
    public void backKeyOnEachScreen() {
        skipGuide();
        // Themes, store, daily, settings from the nav tabs, then leaderboard and stage browser.
        int[] expected = {2, 3, 4, 5};
        for (int t = 0; t < 4; t++) {
            tapIn("navTabs", t);
            assertEquals(expected[t], screen());
            back();
            assertEquals(BrikkoGameView.SCR_HOME, screen());
        }
        tap("btnHomeRank");
        assertEquals(BrikkoGameView.SCR_LEADERBOARD, screen());
        back();
        tap("btnHomeAdvMap");
        assertEquals(BrikkoGameView.SCR_STAGES, screen());
        back();
        assertEquals(BrikkoGameView.SCR_HOME, screen());
        // On home the view does not consume back, so it falls through to the activity.
        assertFalse(view.handleBackPressed());

        // In play: back disarms a booster first, then toggles pause; a finished run goes home.
        tap("btnPlayClassic");
        // Screen 1 is the play screen.
        assertEquals(1, screen());
        tap("btnBoostBomb");
        // Arming the bomb sets booster mode 1; back must clear it before it can pause.
        assertEquals(1, (int) get(view, "activeBoosterMode"));
        back();
        assertEquals(0, (int) get(view, "activeBoosterMode"));
        assertFalse(get(view, "paused"));
        back();
        assertTrue(get(view, "paused"));
        back();
        assertFalse(get(view, "paused"));
        BrikkoEngine engine = get(view, "engine");
        // The game-over flag is set directly, without playing to the end.
        engine.gameOver = true;
        back();
        assertEquals(BrikkoGameView.SCR_HOME, screen());

        // The ad card leaves back to MainActivity, which finishes. The stand-in ad completes on the
        // next loop, so back is pressed while the card is still up.
        tapIn("navTabs", 1);
        RectF ad = get(view, "btnShopRewardAd");
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent and no frames run, so the ad card is still shown when back is
        // pressed.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, ad.centerX(), ad.centerY(), 0));
        assertEquals(BrikkoGameView.SCR_AD_MODAL, screen());
        activity.onBackPressed();
        assertEquals(BrikkoGameView.SCR_AD_MODAL, screen());
        // The view kept the ad screen and the activity is finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseOverlayResumesRestartsAndGoesHome() {
        skipGuide();
        tap("btnPlayClassic");
        BrikkoEngine engine = get(view, "engine");
        tap("btnGamePause");
        assertTrue(get(view, "paused"));
        tap("btnModalPrimary");
        assertFalse(get(view, "paused"));
        assertEquals(1, screen());

        // A score set here shows whether the secondary button really restarts the run.
        engine.score = 500;
        tap("btnGamePause");
        tap("btnModalSecondary");
        assertFalse(get(view, "paused"));
        // The secondary button restarted the run, so the score is back to 0.
        assertEquals(0, engine.score);
        assertEquals(1, screen());

        tap("btnGamePause");
        tap("btnModalTertiary");
        assertFalse(get(view, "paused"));
        assertEquals(BrikkoGameView.SCR_HOME, screen());
    }

    @Test
    public void lockedThemeBoughtEquippedAndKeptOwnedOnesEquipFree() {
        skipGuide();
        set(view, "walletAgs", 300);
        tapIn("navTabs", 0);
        assertEquals(BrikkoGameView.SCR_THEMES, screen());
        tapIn("themeCards", 1);
        assertEquals("WARM OAK unlocked!", ShadowToast.getTextOfLatestToast());
        // Theme 1 cost 180: 300 - 180 leaves 120, and it is equipped at once.
        assertEquals(120, (int) get(view, "walletAgs"));
        assertEquals(1, (int) get(view, "selectedTheme"));
        // Wallet, selection and ownership all read back the same after a rebuild.
        restart();
        assertEquals(120, (int) get(view, "walletAgs"));
        assertEquals(1, (int) get(view, "selectedTheme"));
        assertTrue(((boolean[]) get(view, "unlockedThemes"))[1]);
        // Owned themes, the default and the bought one, are equipped for free.
        tapIn("navTabs", 0);
        tapIn("themeCards", 0);
        assertEquals(0, (int) get(view, "selectedTheme"));
        tapIn("themeCards", 1);
        assertEquals(1, (int) get(view, "selectedTheme"));
        // Switching between owned themes leaves the wallet at 120.
        assertEquals(120, (int) get(view, "walletAgs"));
    }

    @Test
    public void themeRefusedWithToastWhenShort() {
        skipGuide();
        tapIn("navTabs", 0);
        tapIn("themeCards", 2);
        // Theme 2 costs 260 and the wallet holds 120, so nothing changes and the toast states the
        // price.
        assertEquals("Need 260 AGS!", ShadowToast.getTextOfLatestToast());
        assertEquals(120, (int) get(view, "walletAgs"));
        assertFalse(((boolean[]) get(view, "unlockedThemes"))[2]);
        assertEquals(0, (int) get(view, "selectedTheme"));
    }

    @Test
    public void stageBrowserSelectsThenStartsByTileOrPlay() {
        skipGuide();
        set(view, "adventureStage", 5);
        tap("btnHomeAdvMap");
        assertEquals(BrikkoGameView.SCR_STAGES, screen());
        BrikkoEngine engine = get(view, "engine");
        // Tile index 2 is stage 3; the first tap only selects it.
        tapIn("stageTileRects", 2);
        assertEquals(BrikkoGameView.SCR_STAGES, screen());
        assertEquals(3, (int) get(view, "selectedAdventureStage"));
        // A second tap on the selected tile starts that stage.
        tapIn("stageTileRects", 2);
        assertEquals(1, screen());
        assertEquals(3, engine.adventureStage);

        tap("btnGameHome");
        tap("btnHomeAdvMap");
        tapIn("stageTileRects", 1);
        assertEquals(BrikkoGameView.SCR_STAGES, screen());
        // A stage selected by one tap can also be started with the play button.
        tap("btnStagePlay");
        assertEquals(1, screen());
        assertEquals(2, engine.adventureStage);
    }

    @Test
    public void stageBrowserPagesWithinLimitsAndLockedTilesToast() {
        skipGuide();
        set(view, "adventureStage", 5);
        tap("btnHomeAdvMap");
        // Prev on the first page stays on page 0.
        tap("btnStagePrev");
        assertEquals(0, (int) get(view, "stageBrowserPage"));
        tapIn("stageTileRects", 9);
        assertEquals("Clear Stage 9 to unlock Stage 10", ShadowToast.getTextOfLatestToast());
        // A locked tile only shows a toast; the selection keeps stage 1.
        assertEquals(1, (int) get(view, "selectedAdventureStage"));
        // Three Next taps stop at page 2, the last page.
        for (int i = 0; i < 3; i++) tap("btnStageNext");
        assertEquals(2, (int) get(view, "stageBrowserPage"));
        tapIn("stageTileRects", 0);
        // The first tile of the last page is the infinite mode, locked until stage 30 is cleared.
        assertEquals("Clear Stage 30 to unlock ∞ Infinite Procedural Mode!", ShadowToast.getTextOfLatestToast());
        assertEquals(BrikkoGameView.SCR_STAGES, screen());
        tap("btnStagePrev");
        assertEquals(1, (int) get(view, "stageBrowserPage"));
    }
}
