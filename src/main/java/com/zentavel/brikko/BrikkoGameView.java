/*
 * Holds the state for the whole game UI on one SurfaceView: the current screen, theme palettes,
 * wallet and stage progress, leaderboard and spotlight data, drag-and-snap state, short-lived
 * effects, and the hit rectangles of every button. The constructor wires preferences, vibrator,
 * config, sound, API client, monetization and retention, then calls loadState. loadState restores
 * saved progress from SharedPreferences and may start a cloud sync. buildProgressSnapshot turns
 * progress into JSON, and applyCloudProgress merges server data back by taking maxima, so a merge
 * never lowers local progress, before saving.
 */
package com.zentavel.brikko;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.view.Choreographer;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Implements Choreographer.FrameCallback, so frame timing comes from doFrame callbacks rather than
 * a drawing thread; running and lastNanos hold the loop state.
 */
public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {
    /**
     * Screen ids stored in the screen field; the values 0 to 9 are distinct and identify screens
     * only inside this class.
     */
    public static final int SCR_HOME = 0;
    public static final int SCR_PLAY = 1;
    public static final int SCR_THEMES = 2;
    public static final int SCR_SHOP = 3;
    public static final int SCR_DAILY = 4;
    public static final int SCR_SETTINGS = 5;
    public static final int SCR_AD_MODAL = 6;
    public static final int SCR_LEADERBOARD = 7;
    public static final int SCR_ONBOARDING = 8;
    public static final int SCR_STAGES = 9;

    /**
     * A theme's index in this array is its identity: it indexes unlockedThemes, forms the
     * preference key "theme_unl_" + index, and is bit index of unlockedSkinsMask in the cloud
     * snapshot, so reordering entries would reassign saved unlocks. Entry 0 has cost 0 and is
     * always treated as unlocked.
     */
    private static final ThemePalette[] THEMES = new ThemePalette[] {
            new ThemePalette("MIDNIGHT POP", "Glossy Jewel Blocks \u00b7 Default", 0, Color.rgb(20, 32, 74), Color.rgb(9, 14, 34), Color.rgb(22, 34, 70), Color.rgb(32, 48, 92), Color.rgb(56, 84, 148), Color.rgb(56, 189, 248), new int[] { Color.rgb(244, 63, 94), Color.rgb(14, 165, 233), Color.rgb(245, 158, 11), Color.rgb(16, 185, 129), Color.rgb(168, 85, 247), Color.rgb(251, 146, 60) }),
            new ThemePalette("WARM OAK", "Handcrafted Walnut & Maple Wood", 180, Color.rgb(82, 52, 32), Color.rgb(42, 25, 14), Color.rgb(96, 62, 37), Color.rgb(118, 78, 49), Color.rgb(156, 108, 68), Color.rgb(251, 191, 36), new int[] { Color.rgb(217, 119, 6), Color.rgb(194, 65, 12), Color.rgb(101, 163, 13), Color.rgb(234, 179, 8), Color.rgb(14, 116, 144), Color.rgb(180, 83, 9) }),
            new ThemePalette("SAKURA DAWN", "Soft Blossom & Pastel Ceramic", 260, Color.rgb(66, 30, 62), Color.rgb(32, 14, 38), Color.rgb(82, 39, 76), Color.rgb(104, 54, 96), Color.rgb(156, 88, 142), Color.rgb(244, 114, 182), new int[] { Color.rgb(244, 114, 182), Color.rgb(251, 113, 133), Color.rgb(192, 132, 252), Color.rgb(56, 189, 248), Color.rgb(52, 211, 153), Color.rgb(253, 186, 116) }),
            new ThemePalette("EMERALD MINT", "Botanical Jade & Sunlit Forest", 360, Color.rgb(14, 56, 48), Color.rgb(7, 28, 26), Color.rgb(20, 72, 62), Color.rgb(30, 94, 82), Color.rgb(52, 136, 118), Color.rgb(52, 211, 153), new int[] { Color.rgb(16, 185, 129), Color.rgb(45, 212, 191), Color.rgb(250, 204, 21), Color.rgb(132, 204, 22), Color.rgb(56, 189, 248), Color.rgb(249, 115, 22) }),
            new ThemePalette("ROYAL GOLD", "Obsidian Marble & 24K Jewels", 520, Color.rgb(28, 24, 38), Color.rgb(10, 9, 16), Color.rgb(36, 31, 48), Color.rgb(52, 46, 68), Color.rgb(168, 132, 54), Color.rgb(251, 191, 36), new int[] { Color.rgb(234, 179, 8), Color.rgb(225, 29, 72), Color.rgb(16, 185, 129), Color.rgb(59, 130, 246), Color.rgb(192, 132, 252), Color.rgb(245, 158, 11) })
    };

    /**
     * Immutable colour set plus display name, subtitle and cost for one theme; blocks holds six
     * block colours per theme.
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

        ThemePalette(String name, String subtitle, int cost, int bgTop, int bgBot, int boardBg, int cellEmpty, int cellStroke, int accent, int[] blocks) {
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

    private static class Particle {
        float x;
        float y;
        float vx;
        float vy;
        float life;
        float maxLife;
        float size;
        int color;
    }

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

    /**
     * One leaderboard row; isCurrentUser and isBot are flags alongside rank, name and score.
     */
    private static class RankRow {
        int rank;
        String username;
        int score;
        boolean isCurrentUser;
        boolean isBot;
    }

    private final GameConfig config;
    private final SoundEngine sound;
    private final AgsApiClient api;
    private final MonetizationManager monetization;
    private final RetentionEngine retention;
    private final SharedPreferences prefs;
    private final Vibrator vibrator;
    private Bitmap bmpLogo;

    private final BrikkoEngine engine = new BrikkoEngine();

    private boolean running = false;
    private long lastNanos = 0L;
    private float totalTime = 0f;
    private long runStartMs = 0L;

    private int screen = SCR_HOME;
    private boolean paused = false;
    private int activeBoosterMode = 0;
    private boolean onboardingDone = false;
    private int onboardingStep = 0;

    /**
     * 120 is only the field initializer; loadState replaces it with the saved value, or
     * config.startingCoins when nothing is saved.
     */
    private int walletAgs = 120;
    private int bestClassicScore = 0;
    private int adventureStage = 1;
    private int selectedAdventureStage = 1;
    private int stageBrowserPage = 0;
    private int lastVictoryStars = 3;
    /**
     * Maps stage number (1 and up) to a star count of 1 to 3; loadState and applyCloudProgress
     * never store zero-star or sub-1 stages.
     */
    private final Map<Integer, Integer> stageStars = new HashMap<>();
    private int dailyWins = 0;
    private String dailyClearedKey = "";

    private int selectedTheme = 0;
    /**
     * Must have the same length as THEMES, because loadState, buildProgressSnapshot and
     * applyCloudProgress index it up to THEMES.length.
     */
    private final boolean[] unlockedThemes = new boolean[] { true, false, false, false, false };
    private boolean hapticsEnabled = true;

    private boolean lbLoading = false;
    private String lbPeriod = "DAILY";
    private final List<RankRow> lbTop10 = new ArrayList<>();
    /**
     * Defaults shown until leaderboard data replaces them.
     */
    private int lbMyRank = 11;
    private int lbMyScore = 0;
    private boolean lbMyInTop10 = false;
    private int lbPointsToTop10 = 100;
    private int lbTotalPlayers = 10;
    private String lbChampName = "Amina_K";
    private int lbChampScore = 2450;
    private String lbChampMsg = "Beat my score to claim the Crown today!";
    private boolean lbChampCanEdit = false;
    private boolean lbChampIsBot = true;
    private boolean lbFromServer = false;
    private long lastManualLbRefreshMs = 0L;
    private String potdName = "Amina_K";
    private int potdScore = 2450;
    private String potdMsg = "Beat my score to claim the Crown today!";

    private float shakeTimer = 0f;
    private float shakeStrength = 0f;
    private float boardFlashAlpha = 0f;
    private int displayScore = 0;
    private final List<Particle> particles = new ArrayList<>();
    private final List<FloatText> floatTexts = new ArrayList<>();

    /**
     * -1 means no tray piece is being dragged.
     */
    private int dragTrayIdx = -1;
    private float dragScreenX = 0f;
    private float dragScreenY = 0f;
    /**
     * -1 means no snap position; snapValid tells whether the current snap position can be used.
     */
    private int snapRow = -1;
    private int snapCol = -1;
    private boolean snapValid = false;
    /**
     * One flag per row and per column, eight of each.
     */
    private final boolean[] previewRows = new boolean[8];
    private final boolean[] previewCols = new boolean[8];

    private float adCountdown = 3.5f;
    private int adMode = 0;
    private boolean adGranted = false;
    private int adReturnScreen = SCR_HOME;

    /**
     * Placeholder dimensions used until the real view size is known.
     */
    private float viewW = 1080f;
    private float viewH = 2200f;

    private float boardLeft;
    private float boardTop;
    private float boardSize;
    private float cellSize;

    private final RectF[] traySlots = new RectF[] { new RectF(), new RectF(), new RectF() };

    private final RectF btnHomeProfile = new RectF();
    private final RectF btnHomeRank = new RectF();
    private final RectF btnHomeGuide = new RectF();
    private final RectF btnHomeChampFlash = new RectF();
    private final RectF btnHomeCoins = new RectF();
    private final RectF btnHomeSettings = new RectF();
    private final RectF btnPlayClassic = new RectF();
    private final RectF btnPlayAdventure = new RectF();
    private final RectF btnHomeAdvStat = new RectF();
    private final RectF btnHomeAdvMap = new RectF();
    private final RectF btnPlayDaily = new RectF();
    private final RectF btnHomeMissionStrip = new RectF();
    private final RectF btnHomeAdBanner = new RectF();
    private final RectF[] navTabs = new RectF[] { new RectF(), new RectF(), new RectF(), new RectF() };

    /**
     * Fifteen tiles per page, matching the divisor 15 used for stageBrowserPage in loadState; the
     * slots start null and are filled in the constructor.
     */
    private final RectF[] stageTileRects = new RectF[15];
    private final RectF btnStagePrev = new RectF();
    private final RectF btnStageNext = new RectF();
    private final RectF btnStagePlay = new RectF();

    private final RectF btnOnboardNext = new RectF();
    private final RectF btnOnboardSkip = new RectF();
    private final RectF btnGameHome = new RectF();
    private final RectF btnGameRestart = new RectF();
    private final RectF btnGameCoins = new RectF();
    private final RectF btnGamePause = new RectF();
    private final RectF btnBoostBomb = new RectF();
    private final RectF btnBoostReroll = new RectF();
    private final RectF btnBoostZap = new RectF();
    private final RectF btnGameAdBanner = new RectF();

    private final RectF btnModalPrimary = new RectF();
    private final RectF btnModalSecondary = new RectF();
    private final RectF btnModalTertiary = new RectF();
    private final RectF btnBack = new RectF();
    private final RectF btnSubAdBanner = new RectF();

    private final RectF btnLbRefresh = new RectF();
    private final RectF btnLbEditMsg = new RectF();
    private final RectF btnLbReportMsg = new RectF();
    private final RectF btnLbSignIn = new RectF();
    private final RectF[] btnLbTabs = new RectF[] { new RectF(), new RectF(), new RectF() };

    private final RectF[] themeCards = new RectF[] { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF btnShopStarter = new RectF();
    private final RectF btnShopNoAds = new RectF();
    private final RectF[] shopPackBtns = new RectF[] { new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF btnShopRewardAd = new RectF();
    private final RectF btnShopBack = new RectF();

    private final RectF btnDaily1x = new RectF();
    private final RectF btnDaily2x = new RectF();
    private final RectF[] dailyQuestBtns = new RectF[] { new RectF(), new RectF(), new RectF() };

    private final RectF btnSetSfx = new RectF();
    private final RectF btnSetMusic = new RectF();
    private final RectF btnSetHaptics = new RectF();
    private final RectF btnSetPush = new RectF();
    private final RectF btnSetAuth = new RectF();
    private final RectF btnSetSync = new RectF();
    private final RectF btnSetInvite = new RectF();
    private final RectF btnSetGuide = new RectF();
    private final RectF btnSetSignOut = new RectF();

    private final RectF btnAdContinue = new RectF();
    private final RectF btnAdRemoveAds = new RectF();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared scratch rectangle and paths reused to avoid allocating during drawing.
     */
    private final RectF tmpRect = new RectF();
    private final Path gemPath = new Path();
    private final Path clipPath = new Path();

    public BrikkoGameView(Context context) {
        super(context);
        // Every value read in loadState comes from this one preferences file, which is also handed
        // to the API, monetization and retention helpers.
        prefs = context.getSharedPreferences("ags_brikko_v1", Context.MODE_PRIVATE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        config = GameConfig.load(context);
        sound = new SoundEngine(context);
        api = new AgsApiClient(prefs);
        monetization = new MonetizationManager(prefs, config);
        retention = new RetentionEngine(context, prefs, api);
        Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        textPaint.setTypeface(typeface);
        textOutlinePaint.setTypeface(typeface);
        textOutlinePaint.setStyle(Paint.Style.STROKE);
        textOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
        // The array initializer only allocates null slots, so each RectF is created here before
        // any layout writes into it.
        for (int i = 0; i < stageTileRects.length; i++) {
            stageTileRects[i] = new RectF();
        }
        // A decode failure is swallowed, leaving bmpLogo null, so drawing code must tolerate a
        // missing logo.
        try {
            bmpLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.brikko_logo);
        } catch (Throwable ignored) {
        }
        // Runs last because it reads config, sound and api, which must already be built.
        loadState();
    }

    private void loadState() {
        walletAgs = prefs.getInt("wallet_coins", config.startingCoins);
        bestClassicScore = prefs.getInt("best_classic", 0);
        // Clamped to at least 1, so a zero or negative saved stage still starts at stage 1.
        adventureStage = Math.max(1, prefs.getInt("adv_stage", 1));
        selectedAdventureStage = adventureStage;
        // Opens the browser on the page holding the unlocked stage: stage 15 gives (15-1)/15 = 0,
        // stage 16 gives 15/15 = 1.
        stageBrowserPage = Math.max(0, (adventureStage - 1) / 15);
        stageStars.clear();
        // The whole parse sits in one try: a key that is not an integer throws from parseInt and
        // stops the loop, keeping entries already added and dropping the rest; unreadable JSON
        // leaves the map empty.
        try {
            String raw = prefs.getString("stage_stars_json", "{}");
            JSONObject obj = new JSONObject(raw);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                int stage = Integer.parseInt(key);
                // Star counts are clamped to 0..3, e.g. a stored 5 becomes 3 and -1 becomes 0,
                // which is then skipped.
                int stars = Math.max(0, Math.min(3, obj.optInt(key, 0)));
                if (stage >= 1 && stars > 0) stageStars.put(stage, stars);
            }
        } catch (Throwable ignored) {
        }
        dailyWins = prefs.getInt("daily_wins", 0);
        dailyClearedKey = prefs.getString("daily_cleared_key", "");

        // Clamps a saved index outside 0..THEMES.length-1 back into range.
        selectedTheme = Math.max(0, Math.min(THEMES.length - 1, prefs.getInt("selected_theme", 0)));
        for (int i = 0; i < THEMES.length; i++) {
            // Theme 0 is forced unlocked regardless of what is stored.
            unlockedThemes[i] = (i == 0) || prefs.getBoolean("theme_unl_" + i, false);
        }
        sound.setMuted(prefs.getBoolean("sound_muted", false));
        sound.setMusicMuted(prefs.getBoolean("music_muted", false));
        hapticsEnabled = prefs.getBoolean("haptics_on", true);
        onboardingDone = prefs.getBoolean("onboarding_done", false);
        // A fresh install opens the onboarding screen instead of home.
        if (!onboardingDone) {
            screen = SCR_ONBOARDING;
            onboardingStep = 0;
        }

        // Cloud sync at launch only when there is an online session and the client asks for
        // auto-sync.
        if (api.isOnlineSession() && api.shouldAutoSyncOnLaunch()) syncCloudProgress(false, false);
        // Loads the daily spotlight at every launch, independent of the sync condition.
        loadSpotlight("DAILY", false, false);
    }

    /**
     * Builds the JSON progress object whose keys applyCloudProgress reads back, so key names must
     * stay in step between the two methods.
     */
    private JSONObject buildProgressSnapshot() {
        JSONObject snapshot = new JSONObject();
        try {
            snapshot.put("unlockedStage", adventureStage);
            snapshot.put("highScore", bestClassicScore);
            snapshot.put("localCoins", walletAgs);
            snapshot.put("dailyWins", dailyWins);
            snapshot.put("selectedSkin", selectedTheme);
            // Starting at 1 keeps bit 0 set even if unlockedThemes[0] were somehow false.
            int mask = 1; // theme 0 always unlocked
            for (int i = 0; i < THEMES.length; i++) {
                // Bit i stands for theme i: themes 0 and 2 unlocked gives 1 | 4 = 5.
                if (unlockedThemes[i]) mask |= (1 << i);
            }
            snapshot.put("unlockedSkinsMask", mask);
            snapshot.put("adsRemoved", monetization.areAdsRemoved());
            JSONObject stars = new JSONObject();
            for (Map.Entry<Integer, Integer> entry : stageStars.entrySet()) {
                // JSON object keys must be strings, so stage numbers are written as text and
                // parsed back with Integer.parseInt.
                stars.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            snapshot.put("stageStars", stars);
        } catch (Throwable ignored) {
        }
        return snapshot;
    }

    /**
     * Merges server progress into local state; every field only moves upward, so an older server
     * copy cannot undo local progress.
     */
    private void applyCloudProgress(JSONObject data) {
        if (data == null) return;
        JSONObject save = data.optJSONObject("saveData");
        // Top-level coin count, falling back to the current wallet when absent.
        int topCoins = data.optInt("gameCoins", walletAgs);
        if (save != null) {
            // Takes the higher unlocked stage; a missing value falls back to the local one.
            adventureStage = Math.max(adventureStage, save.optInt("unlockedStage", adventureStage));
            // Keeps the selected stage within the unlocked range.
            if (selectedAdventureStage > adventureStage) selectedAdventureStage = adventureStage;
            JSONObject stars = save.optJSONObject("stageStars");
            if (stars != null) {
                Iterator<String> it = stars.keys();
                while (it.hasNext()) {
                    // Unlike loadState, each key has its own try, so one malformed key skips only
                    // that stage.
                    try {
                        String key = it.next();
                        int stage = Integer.parseInt(key);
                        int serverStars = Math.max(0, Math.min(3, stars.optInt(key, 0)));
                        int localStars = getStageStars(stage);
                        // Server stars replace local ones only when higher, e.g. local 2 and
                        // server 3 stores 3, while local 3 and server 1 keeps 3.
                        if (stage >= 1 && serverStars > localStars) stageStars.put(stage, serverStars);
                    } catch (Throwable ignored) {
                    }
                }
            }
            bestClassicScore = Math.max(bestClassicScore, save.optInt("highScore", bestClassicScore));
            dailyWins = Math.max(dailyWins, save.optInt("dailyWins", dailyWins));
            int serverCoins = save.optInt("localCoins", topCoins);
            // Wallet becomes the largest of local, top-level and saved coins: local 200, gameCoins
            // 150, localCoins 300 gives 300.
            walletAgs = Math.max(walletAgs, Math.max(topCoins, serverCoins));
            // Mask bits can only add unlocks, never remove them; a missing mask means theme 0
            // only.
            int mask = save.optInt("unlockedSkinsMask", 1);
            for (int i = 0; i < THEMES.length; i++) {
                if ((mask & (1 << i)) != 0) unlockedThemes[i] = true;
            }
            int serverSkin = save.optInt("selectedSkin", selectedTheme);
            // The server skin is applied only when it is in range and unlocked after the mask
            // merge; otherwise the local choice stays.
            if (serverSkin >= 0 && serverSkin < THEMES.length && unlockedThemes[serverSkin]) selectedTheme = serverSkin;
            // Ad removal can only be granted by a merge, never revoked.
            if (save.optBoolean("adsRemoved", false)) monetization.unlockNoAds();
        } else {
            // Without saveData only the top-level coin count is merged.
            walletAgs = Math.max(walletAgs, topCoins);
        }
        // Persists the merged result right away.
        saveStateInternal(false);
    }

}
