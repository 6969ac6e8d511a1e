package com.zentavel.brikko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import standin.billing.BillingStandIn;

/**
 * Prices (from GameConfig), the No-Ads pass, the daily cap on rewarded ads, interstitial pacing
 * and the store's purchase dialogs. State lives in the view's shared preferences, so it survives
 * a restart. Real-money offers go through the billing stand-in, which answers unpaid.
 */
public class MonetizationManager {

    /** Reports a purchase: coins to add to the wallet (negative when AGS were spent). */
    public interface PurchaseCallback {
        void onCoinsGranted(int coins, boolean adsRemoved);
    }

    public static class CoinPack {
        public final String title;
        /** Ribbon text over the card; empty for none. */
        public final String badge;
        public final int agsAmount;
        public final String priceLabel;

        public CoinPack(String title, String badge, int agsAmount, String priceLabel) {
            this.title = title;
            this.badge = badge;
            this.agsAmount = agsAmount;
            this.priceLabel = priceLabel;
        }
    }

    /** Indexed like the store's pack cards and CoinArtRenderer.drawPackArt (pouch, stacks, vase, chest). */
    public static final CoinPack[] COIN_PACKS = {
            new CoinPack("COIN POUCH", "", 250, "$0.99"),
            new CoinPack("COIN STACKS", "POPULAR", 700, "$2.99"),
            new CoinPack("TREASURE VASE", "BEST VALUE", 1600, "$5.99"),
            new CoinPack("ROYAL CHEST", "MEGA", 4000, "$12.99")
    };

    /** One-time real-money offer. */
    public static final CoinPack STARTER_BUNDLE = new CoinPack("STARTER BUNDLE", "ONE TIME", 600, "$1.99");

    private static final String KEY_ADS_REMOVED = "mon_ads_removed";
    private static final String KEY_STARTER_BOUGHT = "mon_starter_bought";
    private static final String KEY_REWARDED_DAY = "mon_rewarded_day";
    private static final String KEY_REWARDED_COUNT = "mon_rewarded_count";
    private static final String KEY_GAMES_FINISHED = "mon_games_finished";

    private final SharedPreferences prefs;
    private final GameConfig config;

    public MonetizationManager(SharedPreferences prefs, GameConfig config) {
        this.prefs = prefs;
        this.config = config;
    }

    public int getReviveCost() { return config.reviveCoinsCost; }
    public int getBombCost() { return config.bombCoinsCost; }
    public int getRerollCost() { return config.rerollCoinsCost; }
    public int getZapCost() { return config.zapCoinsCost; }
    public int getRewardedAdCoins() { return config.rewardedAdCoins; }
    public int getRemoveAdsCoinsCost() { return config.removeAdsCoinsCost; }
    public String getRemoveAdsPriceLabel() { return config.removeAdsPriceLabel; }

    public boolean areAdsRemoved() {
        return prefs.getBoolean(KEY_ADS_REMOVED, false);
    }

    /** Stores the pass and hides the banner at once. */
    public void unlockNoAds() {
        prefs.edit().putBoolean(KEY_ADS_REMOVED, true).apply();
        AgsAdMobHelper.setAdsDisabled(true);
    }

    public boolean isStarterPurchased() {
        return prefs.getBoolean(KEY_STARTER_BOUGHT, false);
    }

    /** Counts one rewarded ad for the current local day; a new day starts again from 0. */
    public void markRewardedAdWatched() {
        String today = RetentionEngine.localDayKey(0);
        prefs.edit()
                .putString(KEY_REWARDED_DAY, today)
                .putInt(KEY_REWARDED_COUNT, watchedToday(today) + 1)
                .apply();
    }

    public int getRemainingRewardedToday() {
        return Math.max(0, config.rewardedAdDailyCap - watchedToday(RetentionEngine.localDayKey(0)));
    }

    private int watchedToday(String today) {
        return today.equals(prefs.getString(KEY_REWARDED_DAY, "")) ? prefs.getInt(KEY_REWARDED_COUNT, 0) : 0;
    }

    /** Counts a finished game; true on every interstitialEveryGames-th one unless ads are removed. */
    public boolean onGameFinishedShouldShowInterstitial() {
        int finished = prefs.getInt(KEY_GAMES_FINISHED, 0) + 1;
        prefs.edit().putInt(KEY_GAMES_FINISHED, finished).apply();
        if (areAdsRemoved()) return false;
        return finished % config.interstitialEveryGames == 0;
    }

    public void showStarterBundleDialog(final Context ctx, final PurchaseCallback cb) {
        if (isStarterPurchased()) {
            AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            b.setTitle("🎁 Starter Bundle");
            b.setMessage("You already own the Starter Bundle. It can be bought once.");
            b.setPositiveButton("OK", null);
            b.show();
            return;
        }
        showOfferDialog(ctx, "🎁 Starter Bundle", STARTER_BUNDLE, "starter_bundle", ".\nOne time only.", cb);
    }

    public void showCoinPackDialog(final Context ctx, final int index, final PurchaseCallback cb) {
        showOfferDialog(ctx, "🪙 " + COIN_PACKS[index].title, COIN_PACKS[index], "coin_pack_" + index, ".", cb);
    }

    /** A real-money offer of AGS through the billing stand-in; the starter bundle is marked bought once paid. */
    private void showOfferDialog(final Context ctx, String title, final CoinPack p, final String productId,
                                 String note, final PurchaseCallback cb) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setTitle(title);
        b.setMessage("+" + p.agsAmount + " AGS for " + p.priceLabel + note);
        b.setPositiveButton("BUY " + p.priceLabel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (!BillingStandIn.purchase(productId)) {
                    purchaseNotCompleted(ctx);
                    return;
                }
                if (p == STARTER_BUNDLE) prefs.edit().putBoolean(KEY_STARTER_BOUGHT, true).apply();
                cb.onCoinsGranted(p.agsAmount, false);
                Toast.makeText(ctx, "+" + p.agsAmount + " AGS added!", Toast.LENGTH_SHORT).show();
            }
        });
        b.setNegativeButton("CANCEL", null);
        b.show();
    }

    /** Offers the pass for AGS (only if walletAgs covers it) or for real money with a bonus. */
    public void showNoAdsDialog(final Context ctx, final int walletAgs, final PurchaseCallback cb) {
        final int cost = config.removeAdsCoinsCost;
        final int bonus = config.removeAdsBonusCoins;
        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setTitle("👑 VIP No-Ads Pass");
        if (areAdsRemoved()) {
            b.setMessage("Your VIP No-Ads Pass is already active. Enjoy Brikko without ads!");
            b.setPositiveButton("OK", null);
            b.show();
            return;
        }
        b.setMessage("No more banners or interstitial ads, forever.\n\n"
                + "Pay " + cost + " AGS (you have " + walletAgs + "), or "
                + config.removeAdsPriceLabel + " with +" + bonus + " AGS bonus.");
        b.setPositiveButton("USE " + cost + " AGS", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (walletAgs < cost) {
                    Toast.makeText(ctx, "Need " + cost + " AGS for the No-Ads Pass (you have " + walletAgs + ")", Toast.LENGTH_SHORT).show();
                    return;
                }
                unlockNoAds();
                cb.onCoinsGranted(-cost, true);
                Toast.makeText(ctx, "VIP No-Ads Pass active!", Toast.LENGTH_SHORT).show();
            }
        });
        b.setNeutralButton("BUY " + config.removeAdsPriceLabel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (!BillingStandIn.purchase("no_ads_pass")) {
                    purchaseNotCompleted(ctx);
                    return;
                }
                unlockNoAds();
                cb.onCoinsGranted(bonus, true);
                Toast.makeText(ctx, "VIP No-Ads Pass active! +" + bonus + " AGS", Toast.LENGTH_SHORT).show();
            }
        });
        b.setNegativeButton("CANCEL", null);
        b.show();
    }

    private static void purchaseNotCompleted(Context ctx) {
        Toast.makeText(ctx, "Purchase did not complete — nothing was granted.", Toast.LENGTH_SHORT).show();
    }
}
