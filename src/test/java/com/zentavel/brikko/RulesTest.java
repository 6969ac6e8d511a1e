package com.zentavel.brikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import standin.ags.AgsStandInServer;

/** Rules the game rests on: config, streak and quests, the client's offline checks, sound and haptics. */
public class RulesTest extends GameTestBase {

    @Override
    public void startGame() {
        // Every media source reports a 60 000 ms duration and no preparation delay, so the
        // background music player can start; the sound test asserts that it is playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // The provider is set before the game starts, because the music player is created during
        // start-up.
        super.startGame();
    }

    /**
     * A context whose assets hold only the given game-config.json: an asset-only apk loaded by a
     * new AssetManager (hidden API, visible in android-all).
     */
    private Context withConfig(String json) throws Exception {
        // The temporary file is a zip laid out like an apk, so the AssetManager can open it as an
        // asset path.
        File apk = File.createTempFile("config", ".apk");
        apk.deleteOnExit();
        // The zip is closed by the try block before the AssetManager reads it, so the entry is
        // complete on disk.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/game-config.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The new AssetManager sees only this apk, so game-config.json is the only asset it holds.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Everything except getAssets still comes from the activity, so GameConfig.load gets a
        // normal context.
        return new ContextWrapper(activity) {
            @Override public AssetManager getAssets() { return assets; }
        };
    }

    @Test
    public void gameConfigReadsTheBundledJsonAndKeepsDefaultsForMissingOrMistypedKeys() throws Exception {
        assertEquals("http://127.0.0.1:8787", GameConfig.load(activity).defaultBackendUrl);

        // rewardedAdCoins is given as a string and interstitialDurationSeconds as a boolean, and
        // several keys are absent. The asserts below expect the defaults for all of them, while
        // the well-typed title and bombCoinsCost are taken.
        GameConfig c = GameConfig.load(withConfig("{\"title\":\"Other\",\"server\":\"none\","
                + "\"monetization\":{\"bombCoinsCost\":99,\"rewardedAdCoins\":\"many\",\"interstitialDurationSeconds\":true}}"));
        assertEquals("Other", c.title);
        assertEquals(99, c.bombCoinsCost);
        assertEquals(40, c.rewardedAdCoins);
        assertEquals(4.0f, c.interstitialDurationSeconds, 0f);
        assertEquals(2, c.interstitialEveryGames);
        // This in-code default backend URL differs from the bundled file's local address.
        assertEquals("https://api.game-backend.example", c.defaultBackendUrl);
        assertEquals(120, c.startingCoins);
    }

    @Test
    public void streakResetsAfterAMissedDayTheLadderWrapsAndQuestsResetOnANewDay() {
        // A preferences file used only by this test, so no other test's retention keys leak in.
        SharedPreferences p = activity.getSharedPreferences("rules_retention", Context.MODE_PRIVATE);
        // A day key offset by -1, so yesterday; -2 below gives the day before.
        String yesterday = RetentionEngine.localDayKey(-1);
        // An 8-day streak last extended yesterday, with yesterday's reward claimed, so today's
        // claim continues the streak to day 9.
        p.edit().putInt("ret_streak_cur", 8).putString("ret_last_streak_day", yesterday)
                .putString("ret_daily_claimed_day", yesterday).commit();
        // A fresh engine is built after each edit of the preferences.
        RetentionEngine engine = new RetentionEngine(activity, p, null);
        assertEquals(40, engine.claimDailyReward(false)); // day 9 pays the ladder's second step
        assertEquals(9, engine.getCurrentStreak());
        // A second claim on the same day pays nothing.
        assertEquals(0, engine.claimDailyReward(false));

        // Two days back leaves a missed day, so the next claim restarts the streak at 1.
        p.edit().putString("ret_last_streak_day", RetentionEngine.localDayKey(-2))
                .putString("ret_daily_claimed_day", RetentionEngine.localDayKey(-2)).commit();
        engine = new RetentionEngine(activity, p, null);
        // Day 1 pays 25, the first ladder step. Day 9 above paid the second step, so the ladder
        // starts over.
        assertEquals(25, engine.claimDailyReward(false));
        assertEquals(1, engine.getCurrentStreak());
        // The best streak keeps the 9 reached before the reset.
        assertEquals(9, engine.getBestStreak());

        // Quest state stamped with yesterday's day key, including a claimed quest 2. The new
        // engine treats it as stale.
        p.edit().putString("ret_quest_day", yesterday).putInt("ret_q_prog_0", 12)
                .putInt("ret_q_prog_2", 1500).putBoolean("ret_q_claim_2", true).commit();
        engine = new RetentionEngine(activity, p, null);
        assertEquals(0, engine.getQuestProgress(0));
        // Progress was cleared, so quest 0 has nothing to claim.
        assertEquals(0, engine.claimQuest(0));
        assertEquals(false, engine.isQuestClaimed(2));
    }

    @Test
    public void clientDerivesTheReferralCodeRefusesBadClaimsAndKeepsTheSpotlightCacheOnFailure() throws Exception {
        SharedPreferences p = activity.getSharedPreferences("rules_api", Context.MODE_PRIVATE);
        // A client over an empty preferences file has no session, so its referral code is empty.
        AgsApiClient api = new AgsApiClient(p);
        assertEquals("", api.getReferralCode());
        List<String> answers = new ArrayList<>();
        AgsApiClient.ApiCallback cb = new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) { answers.add("ok"); }
            @Override public void onError(String message) { answers.add(message); }
        };

        api.saveOfflineGoogleSession("jo.doe+1@example.com", "Jo", "u-1");
        String own = api.getReferralCode();
        // The code is built from the email's local part "jo.doe+1": letters and digits uppercased,
        // "JODOE1", then four more letters or digits.
        assertTrue(own, own.matches("JODOE1[0-9A-Z]{4}"));
        // Without an access token the claim is refused locally; this gives the first expected
        // message.
        api.claimReferralCode("ABCD12", "brikko", cb);

        p.edit().putString("ags_access_token", "token").commit();
        api = new AgsApiClient(p);
        AgsStandInServer.stop(); // the configured server is down
        api.setServerUrl(GameConfig.load(activity).defaultBackendUrl);
        // With a token but no server, a malformed code is still refused on the client.
        api.claimReferralCode(" a-b1 ", "brikko", cb);
        // The lowercase own code with a dash inserted is still recognised as the player's own, so
        // case and the dash are ignored.
        api.claimReferralCode(own.toLowerCase().substring(0, 4) + "-" + own.substring(4), "brikko", cb);
        // Runs callbacks posted to the main looper, so the answers list is filled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Connect online to redeem invite codes", "Enter a valid invite code",
                "You cannot invite yourself!"), answers);

        p.edit().putString("lb_spot_json_DAILY", "{\"champion\":{\"username\":\"Ana\"}}").commit();
        api.fetchChampionSpotlight("daily", 10, true, cb);
        // Polls up to 400 times, 20 ms apart, for the failed spotlight fetch to answer.
        for (int i = 0; i < 400 && answers.size() < 4; i++) settle(20);
        assertEquals(4, answers.size());
        // The failed fetch left the cached spotlight in place.
        assertEquals("Ana", api.getCachedSpotlight("DAILY").getJSONObject("champion").getString("username"));
        p.edit().putString("lb_spot_json_DAILY", "not json").commit();
        // Unparsable cached JSON reads back as null rather than throwing.
        assertNull(api.getCachedSpotlight("DAILY"));
    }

    @Test
    public void soundMusicAndHapticsFollowTheirSettingsToggles() {
        tap("btnOnboardSkip");
        tap("btnHomeSettings");
        assertEquals(BrikkoGameView.SCR_SETTINGS, screen());
        // The sound object and its pool and music player are private fields, read by reflection.
        Object sound = get(view, "sound");
        ShadowSoundPool pool = shadowOf((SoundPool) get(sound, "pool"));
        MediaPlayer music = get(sound, "bgmPlayer");
        assertTrue(music.isPlaying());

        pool.clearPlayed();
        // The SFX switch also stops the music, as the next assert shows.
        tap("btnSetSfx"); // off: even its own click is silent
        assertEquals(false, pool.wasResourcePlayed(R.raw.sfx_click));
        assertEquals(false, music.isPlaying());
        tap("btnSetSfx");
        // Turning SFX back on plays the click for that tap and restarts the music.
        assertEquals(true, pool.wasResourcePlayed(R.raw.sfx_click));
        assertTrue(music.isPlaying());

        tap("btnSetMusic");
        assertEquals(false, music.isPlaying());
        tap("btnSetMusic");
        assertTrue(music.isPlaying());

        // Robolectric's vibrator shadow records the length of the last vibration.
        ShadowVibrator vib = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        tap("btnSetHaptics"); // off: no buzz
        assertEquals(0L, vib.getMilliseconds());
        tap("btnSetHaptics");
        // Turning haptics back on gives that tap a 22 ms buzz.
        assertEquals(22L, vib.getMilliseconds());
    }
}
