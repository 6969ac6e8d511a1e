package com.zentavel.brikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import com.google.android.gms.ads.AdView;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each ad flow from its button through AgsAdMobHelper and the AdMob stand-in to its reward. */
public class AdFlowsTest extends GameTestBase {

    @Before
    public void toHome() {
        tap("btnOnboardSkip");
        settle(100); // the stand-in's loads land on the main looper
        frames(1);
    }

    @Test
    public void gameOverWatchAdRevivesTheRun() {
        // The run ends with a full board, so the revive's effect on the centre can be seen.
        BrikkoEngine engine = startClassicAndEnd();
        engine.score = 777;
        frames(1);
        tap("btnModalPrimary"); // WATCH AD · FREE REVIVE
        assertEquals(BrikkoGameView.SCR_PLAY, screen());
        assertFalse(engine.gameOver);
        assertTrue(engine.reviveUsed);
        // The revive empties the centre of the board but keeps the score.
        assertEquals(0, engine.board[3][3]);
        assertEquals(777, engine.score);
    }

    @Test
    public void boostersAreFreeThroughARewardedAdWhenAgsAreShort() {
        tap("btnPlayClassic");
        BrikkoEngine engine = get(view, "engine");
        set(view, "walletAgs", 0);
        // Columns 0 to 3 of every row hold blocks, so both the bomb and the zap targets below have
        // blocks to clear.
        for (int[] row : engine.board) Arrays.fill(row, 0, 4, 2);

        tap("btnBoostBomb");
        tapCell(1, 1); // short of AGS: the ad grants the bomb's price and arms it
        assertEquals(BrikkoGameView.SCR_PLAY, screen());
        assertEquals("Free Bomb ready! Tap any cell!", ShadowToast.getTextOfLatestToast());
        // The second tap on the same cell fires the booster that the ad armed.
        tapCell(1, 1);
        // A bomb at cell (1,1) covers rows 0 to 2 and columns 0 to 2, so both corners it reaches
        // must now be empty.
        assertEquals(0, engine.board[0][0] + engine.board[2][2]);
        // The ad's grant exactly covers the price, so the wallet ends at 0 again.
        assertEquals(0, wallet());
        assertEquals(0, (int) get(view, "activeBoosterMode"));

        set(view, "walletAgs", 0);
        tap("btnBoostZap");
        tapCell(5, 3);
        assertEquals("Free Cross Zap ready! Tap any cell!", ShadowToast.getTextOfLatestToast());
        tapCell(5, 3);
        // The zap at (5,3) empties row 5 (column 0 checked) and column 3 (row 7 checked).
        assertEquals(0, engine.board[5][0] + engine.board[7][3]);

        set(view, "walletAgs", 0);
        BrikkoEngine.Piece first = engine.tray[0];
        tap("btnBoostReroll");
        assertEquals(BrikkoGameView.SCR_PLAY, screen());
        // With no AGS, the reroll is paid for by the ad and deals a new first piece without
        // leaving the play screen.
        assertNotSame(first, engine.tray[0]);
        assertEquals(0, wallet());
    }

    @Test
    public void dailyStreakClaimIsDoubledByTheAd() {
        tap("btnHomeMissionStrip");
        RetentionEngine retention = get(view, "retention");
        int base = retention.getDailyRewardCoins(), before = wallet();
        tap("btnDaily2x");
        assertEquals(BrikkoGameView.SCR_DAILY, screen());
        // The 2x button pays twice the day's base reward in a single claim and uses up the day's
        // claim.
        assertEquals(before + 2 * base, wallet());
        assertFalse(retention.isDailyRewardAvailable());
    }

    @Test
    public void adCardCountsDownOffersRemoveAdsThenClaimGrantsTheReward() throws Exception {
        AdView banner = banner(); // the banner around the game, without No-Ads
        assertEquals(View.VISIBLE, banner.getVisibility());
        tap("btnPlayClassic");
        assertFalse(((RectF) get(view, "btnGameAdBanner")).isEmpty());

        tap("btnGameCoins");
        set(view, "walletAgs", 1300);
        setHelperField("rewardedAd", null); // no video ready: the card stays up
        tap("btnShopRewardAd");
        assertEquals(BrikkoGameView.SCR_AD_MODAL, screen());
        float countdown = get(view, "adCountdown");
        assertTrue(countdown > 3.9f && countdown <= 4.0f); // config interstitialDurationSeconds 4.0
        tap("btnAdContinue"); // PLEASE WAIT...
        assertEquals(BrikkoGameView.SCR_AD_MODAL, screen());
        // While the countdown runs, continue does nothing and pays nothing.
        assertEquals(1300, wallet());

        tap("btnAdRemoveAds");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // USE 1200 AGS
        settle(50);
        frames(1);
        // The purchase takes 1200 from 1300, leaving 100, hides the banner and removes the Remove
        // Ads button from the still-open card.
        assertEquals(100, wallet());
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(((RectF) get(view, "btnAdRemoveAds")).isEmpty());
        assertEquals(BrikkoGameView.SCR_AD_MODAL, screen());

        // Advances frames until the countdown reaches zero; the 400-frame cap stops the loop if it
        // never does.
        for (int i = 0; i < 400 && (float) get(view, "adCountdown") > 0f; i++) frames(1);
        tap("btnAdContinue"); // CLAIM REWARD
        assertEquals(BrikkoGameView.SCR_SHOP, screen());
        // Claiming adds 40 to the remaining 100 and returns to the shop.
        assertEquals(140, wallet());
    }

    private BrikkoEngine startClassicAndEnd() {
        tap("btnPlayClassic");
        BrikkoEngine engine = get(view, "engine");
        for (int[] row : engine.board) Arrays.fill(row, 3);
        engine.gameOver = true;
        frames(1);
        return engine;
    }

    private void tapCell(int row, int col) {
        float cell = get(view, "cellSize");
        // Taps the centre of cell (row, col): the board origin plus half a cell plus one cell per
        // index.
        tapAt((float) get(view, "boardLeft") + (col + 0.5f) * cell, (float) get(view, "boardTop") + (row + 0.5f) * cell);
    }

    private AdView banner() {
        // The banner is a sibling of the game view in its parent, so the children of the parent
        // are searched.
        ViewGroup root = (ViewGroup) view.getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof AdView) return (AdView) root.getChildAt(i);
        }
        return null;
    }

    private int wallet() {
        return get(view, "walletAgs");
    }

    private static void setHelperField(String name, Object value) throws Exception {
        Field f = AgsAdMobHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        // The target is null because the field is static.
        f.set(null, value);
    }
}
