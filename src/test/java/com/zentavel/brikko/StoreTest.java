package com.zentavel.brikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.google.android.gms.ads.AdView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import java.lang.reflect.Field;
import standin.billing.BillingStandIn;

/** The store screen (3) driven by taps, and the ad pacing rules it and the game-over card rest on. */
public class StoreTest extends GameTestBase {

    @After
    public void unpaid() {
        answerPaid(false);
    }

    private void openShop() {
        tap("btnOnboardSkip");
        tap("btnHomeCoins");
        assertEquals(BrikkoGameView.SCR_SHOP, screen());
        // One frame lays out the shop, so its hit rectangles are set before any tap.
        frames(1);
    }

    /** Taps a shop button, then presses the dialog's positive button; returns the dialog. */
    private AlertDialog buyVia(String button) {
        tap(button);
        return confirm();
    }

    private AlertDialog confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the purchase flow and its callbacks finish before the test reads state.
        settle(60);
        return d;
    }

    private int wallet() {
        return get(view, "walletAgs");
    }

    private GameConfig config() {
        return get(view, "config");
    }

    private MonetizationManager monetization() {
        return get(view, "monetization");
    }

    /** AgsAdMobHelper's banner in the activity's content frame, or null when none was added. */
    private View banner() {
        // The first child of the content frame is the layout the banner is added to.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof AdView) return root.getChildAt(i);
        }
        return null;
    }

    @Test
    public void noAdsPassForCoinsNeedsTheFullCostThenHidesTheBannerAndSurvivesARestart() throws Exception {
        openShop();
        int cost = config().removeAdsCoinsCost;
        int start = wallet();
        // The starting wallet is below the pass price, so the first attempt must fail.
        assertTrue(start < cost);
        assertEquals(View.VISIBLE, banner().getVisibility());

        buyVia("btnShopNoAds");
        // The refusal names the price and the current balance.
        assertEquals("Need " + cost + " AGS for the No-Ads Pass (you have " + start + ")", ShadowToast.getTextOfLatestToast());
        assertEquals(start, wallet());
        assertFalse(monetization().areAdsRemoved());
        assertEquals(View.VISIBLE, banner().getVisibility());

        set(view, "walletAgs", cost + 50);
        buyVia("btnShopNoAds");
        assertEquals(50, wallet());
        assertEquals(View.GONE, banner().getVisibility());
        // The purchase is kept in the pending snapshot with the new balance.
        JSONObject snapshot = new JSONObject(prefs().getString("ags_pending_snapshot", "{}"));
        assertTrue(snapshot.getBoolean("adsRemoved"));
        assertEquals(50, snapshot.getInt("localCoins"));

        restart();
        assertTrue(monetization().areAdsRemoved());
        // After a rebuild with ads removed, no banner is added at all.
        assertNull(banner());
        assertEquals(50, wallet());
        tap("btnHomeCoins");
        frames(1);
        String msg = shadowOf(buyVia("btnShopNoAds")).getMessage().toString();
        // Buying again only shows a message and charges nothing.
        assertTrue(msg, msg.contains("already active"));
        assertEquals(50, wallet());
    }

    @Test
    public void realMoneyOffersGrantOnlyWhenBillingAnswersPaidAndTheStarterBundleOnce() {
        openShop();
        int start = wallet();
        RectF pack = ((RectF[]) get(view, "shopPackBtns"))[1];
        // The amount pack 1 grants, read from the same table the shop uses.
        int amount = MonetizationManager.COIN_PACKS[1].agsAmount;

        tapAt(pack.centerX(), pack.centerY());
        confirm();
        assertEquals("Purchase did not complete — nothing was granted.", ShadowToast.getTextOfLatestToast());
        assertEquals(start, wallet());

        answerPaid(true);
        tapAt(pack.centerX(), pack.centerY());
        confirm();
        assertEquals("+" + amount + " AGS added!", ShadowToast.getTextOfLatestToast());
        assertEquals(start + amount, wallet());
        // The new balance is also saved in preferences.
        assertEquals(start + amount, prefs().getInt("wallet_coins", -1));

        int bundle = MonetizationManager.STARTER_BUNDLE.agsAmount;
        buyVia("btnShopStarter");
        // The starter bundle adds its amount on top of the pack.
        assertEquals(start + amount + bundle, wallet());
        assertTrue(monetization().isStarterPurchased());
        String msg = shadowOf(buyVia("btnShopStarter")).getMessage().toString();
        // The starter bundle can be bought only once; the second try only shows a message.
        assertTrue(msg, msg.contains("already own"));
        assertEquals(start + amount + bundle, wallet());
    }

    @Test
    public void rewardedAdsFromTheShopStopAtTheDailyCap() {
        settle(100);
        openShop();
        int cap = config().rewardedAdDailyCap;
        int coins = config().rewardedAdCoins;
        int start = wallet();
        for (int i = 0; i < cap; i++) {
            tap("btnShopRewardAd");
            settle(60);
            assertEquals(BrikkoGameView.SCR_SHOP, screen());
            // Each ad returns to the shop and pays the configured coins, so after n ads the wallet
            // is start + n × coins.
            assertEquals(start + (i + 1) * coins, wallet());
        }
        assertEquals(0, monetization().getRemainingRewardedToday());

        tap("btnShopRewardAd");
        // Past the cap, the ad is refused and the wallet does not change.
        assertEquals("Daily free ad limit reached!", ShadowToast.getTextOfLatestToast());
        assertEquals(BrikkoGameView.SCR_SHOP, screen());
        assertEquals(start + cap * coins, wallet());
    }

    /** Ends the run (the engine's game-over flag), draws the card and presses PLAY AGAIN; returns the screen at once. */
    private int finishAndPlayAgain() {
        BrikkoEngine engine = get(view, "engine");
        // Sets the engine's game-over flag so the game-over card draws on the next frame.
        engine.gameOver = true;
        frames(1);
        RectF again = get(view, "btnModalTertiary");
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, and the screen is read before any settling, so an interstitial
        // is still showing.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, again.centerX(), again.centerY(), 0));
        int shown = screen();
        // After settling, any interstitial has ended and a new run has started.
        settle(100);
        assertEquals(BrikkoGameView.SCR_PLAY, screen());
        assertFalse(((BrikkoEngine) get(view, "engine")).gameOver);
        return shown;
    }

    @Test
    public void interstitialEveryNthFinishedGameAndNeverWithNoAds() {
        settle(100);
        tap("btnOnboardSkip");
        tap("btnPlayClassic");
        int every = config().interstitialEveryGames;
        // At least 2, so some finished games show no ad.
        assertTrue(every >= 2);
        for (int game = 1; game <= every * 2; game++) {
            // For example, with every = 2, games 2 and 4 show the ad and games 1 and 3 go straight
            // back to play.
            int expected = game % every == 0 ? BrikkoGameView.SCR_AD_MODAL : BrikkoGameView.SCR_PLAY;
            assertEquals("game " + game, expected, finishAndPlayAgain());
        }
        // With the No-Ads pass, no finished game shows an interstitial.
        monetization().unlockNoAds();
        for (int game = 1; game <= every; game++) {
            assertEquals(BrikkoGameView.SCR_PLAY, finishAndPlayAgain());
        }
    }

    /** Only tests make the billing stand-in answer paid, by setting its field. */
    private static void answerPaid(boolean paid) {
        try {
            Field f = BillingStandIn.class.getDeclaredField("answerPaid");
            f.setAccessible(true);
            // The field is static, so the receiver is null.
            f.setBoolean(null, paid);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
