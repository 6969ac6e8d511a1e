/*
 * Manages AdMob banner, interstitial and rewarded ads through static state shared by the whole
 * app, caching at most one ready ad of each full-screen kind. init starts the SDK once and
 * preloads both full-screen ads, while wrapWithBanner builds the layout root with an optional
 * bottom banner whose lifecycle follows onResume, onPause and onDestroy. The show methods take the
 * cached ad, empty its slot, show it on the main thread and reload after dismissal or a show
 * failure. The adsDisabled flag, set by init, wrapWithBanner or setAdsDisabled, suppresses the
 * banner and interstitials, but showRewarded does not check it.
 */
package com.zentavel.brikko;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * AgsAdMobHelper — Brikko için AdMob reklam yöneticisi (singleton util).
 * Banner + Interstitial + Rewarded hazır.
 */
public final class AgsAdMobHelper {

    private static final String TAG = "AgsAdMob";

    public static final String APP_ID             = "YOUR_ADMOB_APP_ID";
    public static final String BANNER_UNIT_ID     = "YOUR_BANNER_AD_UNIT_ID";
    public static final String INTERSTITIAL_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final String REWARDED_UNIT_ID   = "YOUR_REWARDED_AD_UNIT_ID";

    /**
     * Handler on the main looper; every SDK load and show call is posted through it, so these
     * methods can be called from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Ensures MobileAds.initialize runs at most once per process; fields are volatile because SDK
     * callbacks and posted tasks read them.
     */
    private static volatile boolean initialized = false;
    private static volatile boolean adsDisabled = false;
    /**
     * Fallback target when a show method gets a null activity; onDestroy clears it, so later shows
     * need an explicit activity.
     */
    private static volatile Activity hostActivity = null;

    /**
     * Each slot is null until a load callback fills it, and the show methods empty it before
     * showing, so a cached ad is shown at most once.
     */
    private static volatile InterstitialAd interstitialAd = null;
    private static volatile RewardedAd rewardedAd = null;

    private AgsAdMobHelper() {}

    /**
     * Init — SDK'yı başlatır, reklamlar açıksa interstitial ve rewarded'ı önceden yükler.
     * @param act          Activity
     * @param vipEnabled   true ise reklam gösterilmez
     */
    public static void init(final Activity act, boolean vipEnabled) {
        hostActivity = act;
        adsDisabled  = vipEnabled;
        // A repeat call skips SDK setup but still preloads, so calling init again after ads are
        // re-enabled refills both caches; the preload methods return early if an ad is already
        // cached.
        if (initialized) {
            if (!adsDisabled) { preloadInterstitial(act); preloadRewarded(act); }
            return;
        }
        // Set before the asynchronous initialize so overlapping calls don't start it twice; if
        // initialize throws, the flag stays true and later calls only preload.
        initialized = true;
        try {
            MobileAds.initialize(act, initializationStatus -> {
                Log.i(TAG, "AdMob SDK initialized for Brikko");
                // adsDisabled is read again when the task runs, so a VIP change made while the SDK
                // was starting is honored.
                mainHandler.post(() -> {
                    if (!adsDisabled) {
                        preloadInterstitial(act);
                        preloadRewarded(act);
                    }
                });
            });
        } catch (Throwable e) {
            Log.w(TAG, "AdMob init error: " + e.getMessage());
        }
    }

    /**
     * Oyun görünümünü FrameLayout'a sarar; reklamlar açıksa altına ortalı
     * bir banner (50dp yüksekliğinde) ekler.
     */
    public static FrameLayout wrapWithBanner(final Activity act, View gameView, boolean vipEnabled) {
        hostActivity = act;
        adsDisabled  = vipEnabled;

        FrameLayout root = new FrameLayout(act);
        // The game view fills the root and the banner is added after it, so the banner overlays
        // the bottom of the game instead of shrinking it.
        root.addView(gameView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (!adsDisabled) {
            try {
                AdView adView = new AdView(act);
                // AdSize.BANNER is the standard 320x50 dp banner.
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(BANNER_UNIT_ID);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                root.addView(adView, lp);
                adView.loadAd(new AdRequest.Builder().build());
                bannerView = adView;
            } catch (Throwable e) {
                Log.w(TAG, "Banner load error: " + e.getMessage());
            }
        }
        return root;
    }

    /**
     * Null when no banner was created or after onDestroy; setAdsDisabled and the lifecycle methods
     * do nothing while it is null.
     */
    private static volatile AdView bannerView = null;

    /** Reklam durumu değişti mi? Banner göster/gizle runtime'da. */
    public static void setAdsDisabled(boolean vipEnabled) {
        // Set immediately so the full-screen checks see the change at once; the banner update is
        // posted because view changes belong on the UI thread.
        adsDisabled = vipEnabled;
        mainHandler.post(() -> {
            // This only hides or shows an existing banner; if wrapWithBanner ran with ads
            // disabled, enabling them here does not create one.
            if (bannerView != null) {
                bannerView.setVisibility(vipEnabled ? View.GONE : View.VISIBLE);
                try { if (vipEnabled) bannerView.pause(); else bannerView.resume(); } catch (Throwable ignore) {}
            }
        });
    }

    /** Activity onResume → bannerView.resume() */
    public static void onResume() {
        // Skipped while ads are disabled, so a hidden banner stays paused across activity resumes.
        if (bannerView != null && !adsDisabled) {
            try { bannerView.resume(); } catch (Throwable ignore) {}
        }
    }
    public static void onPause() {
        if (bannerView != null) {
            try { bannerView.pause(); } catch (Throwable ignore) {}
        }
    }
    public static void onDestroy() {
        if (bannerView != null) {
            try { bannerView.destroy(); } catch (Throwable ignore) {}
            // Cleared after destroy so later lifecycle calls become no-ops.
            bannerView = null;
        }
        hostActivity = null;
    }

    // ─────────────────────────────────────────────────────────────────
    // INTERSTITIAL
    // ─────────────────────────────────────────────────────────────────

    /** Interstitial'ı önceden yükler. */
    public static void preloadInterstitial(final Context ctx) {
        // The application context is used for loading so the request does not keep a reference to
        // the activity.
        if (adsDisabled || interstitialAd != null || ctx == null) return;
        mainHandler.post(() -> {
            try {
                InterstitialAd.load(ctx.getApplicationContext(), INTERSTITIAL_UNIT_ID,
                        new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i(TAG, "Interstitial ready");
                    }
                    @Override public void onAdFailedToLoad(LoadAdError err) {
                        // On failure the slot stays empty, so the next showInterstitial call
                        // starts another load.
                        interstitialAd = null;
                        Log.w(TAG, "Interstitial failed: " + err.getMessage());
                    }
                });
            } catch (Throwable e) { Log.w(TAG, "Interstitial preload err: " + e.getMessage()); }
        });
    }

    /**
     * Interstitial göster.
     * @param act     Game activity
     * @param onDone  Reklam kapandıktan sonra devam callback'i (null olabilir)
     * @return true eğer gerçekten göstermeye çalıştı
     */
    public static boolean showInterstitial(final Activity act, final Runnable onDone) {
        Activity target = act != null ? act : hostActivity;
        if (adsDisabled || target == null) {
            // onDone is still posted when no ad can be shown, so the caller's continuation runs
            // either way; false means no ad was attempted.
            if (onDone != null) mainHandler.post(onDone);
            return false;
        }
        final InterstitialAd ad = interstitialAd;
        if (ad == null) {
            preloadInterstitial(target);
            if (onDone != null) mainHandler.post(onDone);
            return false;
        }
        // Emptied before showing so a second call before dismissal cannot show the same ad; the
        // dismissal and failure callbacks refill it.
        interstitialAd = null;
        mainHandler.post(() -> {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override public void onAdDismissedFullScreenContent() {
                    preloadInterstitial(target);
                    // Both outcomes reload and run onDone directly, so onDone runs once per shown
                    // ad whether it was dismissed or failed.
                    if (onDone != null) onDone.run();
                }
                @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                    preloadInterstitial(target);
                    if (onDone != null) onDone.run();
                }
            });
            ad.show(target);
        });
        return true;
    }

    // ─────────────────────────────────────────────────────────────────
    // REWARDED
    // ─────────────────────────────────────────────────────────────────

    public static void preloadRewarded(final Context ctx) {
        if (rewardedAd != null || ctx == null) return;
        mainHandler.post(() -> {
            try {
                RewardedAd.load(ctx.getApplicationContext(), REWARDED_UNIT_ID,
                        new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        Log.i(TAG, "Rewarded ad ready");
                    }
                    @Override public void onAdFailedToLoad(LoadAdError err) {
                        rewardedAd = null;
                        Log.w(TAG, "Rewarded failed: " + err.getMessage());
                    }
                });
            } catch (Throwable e) { Log.w(TAG, "Rewarded preload err: " + e.getMessage()); }
        });
    }

    /**
     * Rewarded video göster.
     * @param onRewarded Ödül kazanıldığında
     * @param onUnavailable Activity/reklam yoksa, gösterim hatasında ya da ödülsüz kapanışta
     */
    public static boolean showRewarded(final Activity act, final Runnable onRewarded, final Runnable onUnavailable) {
        final Activity target = act != null ? act : hostActivity;
        // Only a missing activity blocks rewarded ads here.
        if (target == null) { if (onUnavailable != null) mainHandler.post(onUnavailable); return false; }
        final RewardedAd ad = rewardedAd;
        if (ad == null) {
            preloadRewarded(target);
            // The Toast and onUnavailable run on the main thread; a call right after a failed load
            // returns false and starts a new load, so a retry a moment later may find an ad.
            mainHandler.post(() -> {
                Toast.makeText(target, "Loading video ad, please try again in a moment...", Toast.LENGTH_SHORT).show();
                if (onUnavailable != null) onUnavailable.run();
            });
            return false;
        }
        rewardedAd = null;
        // One-element array so the lambdas can share a mutable flag; if the reward callback has
        // fired by dismissal, onUnavailable is skipped, otherwise closing early runs it.
        final boolean[] earned = {false};
        mainHandler.post(() -> {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override public void onAdDismissedFullScreenContent() {
                    preloadRewarded(target);
                    if (!earned[0] && onUnavailable != null) onUnavailable.run();
                }
                @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                    preloadRewarded(target);
                    if (onUnavailable != null) onUnavailable.run();
                }
            });
            ad.show(target, item -> {
                earned[0] = true;
                if (onRewarded != null) onRewarded.run();
            });
        });
        return true;
    }
}
