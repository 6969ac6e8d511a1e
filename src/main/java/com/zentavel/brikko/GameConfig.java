/*
 * Holds the game's tunable values (identity, backend address, ad and coin-economy numbers,
 * starting coins) with built-in defaults, and load overrides them from a bundled JSON asset. The
 * asset is read whole into a string and parsed, and then each known key replaces its field only
 * when present. The keys are grouped into optional "server", "monetization" and "gameplay"
 * sections; a missing section leaves all of its fields at their defaults.
 */
package com.zentavel.brikko;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class GameConfig {
    public String gameSlug = "brikko";
    public String title = "Brikko";
    public String version = "1.0.0";
    public String defaultBackendUrl = "https://api.game-backend.example";
    public int interstitialEveryGames = 2;
    public float interstitialDurationSeconds = 4.0f;
    public int rewardedAdCoins = 40;
    public int rewardedAdDailyCap = 10;
    public int reviveCoinsCost = 40;
    public int bombCoinsCost = 35;
    public int rerollCoinsCost = 25;
    public int zapCoinsCost = 45;
    public String removeAdsPriceLabel = "$8.99";
    public int removeAdsCoinsCost = 1200;
    public int removeAdsBonusCoins = 300;
    public int startingCoins = 120;
    public int dailyChallengeBonusCoins = 80;

    /**
     * Any failure, whether a missing asset, an I/O error or malformed JSON, is swallowed, and the
     * object is returned with whatever values it holds at that point. Parsing happens before any
     * field is assigned, so a file that cannot be parsed leaves every default unchanged.
     */
    public static GameConfig load(Context context) {
        GameConfig config = new GameConfig();
        try (InputStream stream = context.getAssets().open("game-config.json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder raw = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators; this is harmless for JSON, whose line
                // breaks are only whitespace between tokens.
                raw.append(line);
            }
            JSONObject json = new JSONObject(raw.toString());
            config.gameSlug = json.optString("gameSlug", config.gameSlug);
            config.title = json.optString("title", config.title);
            config.version = json.optString("version", config.version);
            JSONObject server = json.optJSONObject("server");
            if (server != null) {
                config.defaultBackendUrl = server.optString("defaultBackendUrl", config.defaultBackendUrl);
            }
            JSONObject monetization = json.optJSONObject("monetization");
            if (monetization != null) {
                // org.json's optInt returns the supplied fallback when a key is absent or its
                // value cannot be read as a number, so a bad value keeps the field's default
                // rather than failing the load.
                config.interstitialEveryGames = monetization.optInt("interstitialEveryGames", config.interstitialEveryGames);
                // The JSON value is read as a double and narrowed to float; the default is widened
                // in the call so it survives that round trip unchanged.
                config.interstitialDurationSeconds = (float) monetization.optDouble("interstitialDurationSeconds", config.interstitialDurationSeconds);
                config.rewardedAdCoins = monetization.optInt("rewardedAdCoins", config.rewardedAdCoins);
                config.rewardedAdDailyCap = monetization.optInt("rewardedAdDailyCap", config.rewardedAdDailyCap);
                config.reviveCoinsCost = monetization.optInt("reviveCoinsCost", config.reviveCoinsCost);
                config.bombCoinsCost = monetization.optInt("bombCoinsCost", config.bombCoinsCost);
                config.rerollCoinsCost = monetization.optInt("rerollCoinsCost", config.rerollCoinsCost);
                config.zapCoinsCost = monetization.optInt("zapCoinsCost", config.zapCoinsCost);
                config.removeAdsPriceLabel = monetization.optString("removeAdsPriceLabel", config.removeAdsPriceLabel);
                config.removeAdsCoinsCost = monetization.optInt("removeAdsCoinsCost", config.removeAdsCoinsCost);
                config.removeAdsBonusCoins = monetization.optInt("removeAdsBonusCoins", config.removeAdsBonusCoins);
            }
            JSONObject gameplay = json.optJSONObject("gameplay");
            if (gameplay != null) {
                config.startingCoins = gameplay.optInt("startingCoins", config.startingCoins);
                config.dailyChallengeBonusCoins = gameplay.optInt("dailyChallengeBonusCoins", config.dailyChallengeBonusCoins);
            }
        } catch (Throwable ignored) {
            // The bundled defaults keep Brikko playable even if the asset is missing.
        }
        return config;
    }
}
