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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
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

    // ── Theme palette ─────────────────────────────────────────────────────────
    // ── Visual Theme System ──────────────────────────────────────────────
    /**
     * Immutable colour set plus display name, subtitle and cost for one theme; blocks holds six
     * block colours per theme.
     *
     * Immutable color set for one theme. Drawing code picks block colors with an index modulo
     * blocks.length, so any non-empty array works; an empty one would make that modulo throw
     * ArithmeticException.
     *
     * An immutable colour set for one theme, with a display name, subtitle, unlock cost,
     * background gradient ends, board and cell colours, an accent and the block colours.
     *
     * Block colours are picked as blocks[(colorIdx - 1) % blocks.length], so colour indexes start
     * at 1.
     *
     * Immutable set of colors and a price for one visual theme; the blocks array is stored as
     * passed, not copied. Both drawing methods receive a palette but read none of its fields.
     *
     * Colour set and price of one board theme.
     *
     * Holds the colours and labels of one selectable theme; all fields are final and set only by
     * the constructor.
     *
     * Holds one theme's display colours and its AGS price; the themes screen indexes these by the
     * same position as themeCards and unlockedThemes.
     *
     * Colour set for one theme; blocks is indexed by a cell's block colour index when drawing
     * shatter particles.
     *
     * Immutable set of colors and metadata for one theme, with cost as its price. The blocks array
     * is stored as passed, not copied.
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

    // ─── JUICE ───────────────────────────────────────────────────
    /**
     * Position is in canvas pixels and velocity in pixels per second; life counts down in seconds,
     * and update drops the particle once life reaches zero or below.
     *
     * Drawn as a rounded square whose alpha falls with life / maxLife.
     *
     * Mutable state for one particle: position, velocity, size, color, and remaining life against
     * maxLife.
     */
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

    /**
     * Moves only vertically, at vy pixels per second, and update removes it once life runs out.
     *
     * Alpha fades with life / maxLife, and the text size is scale * 48u.
     *
     * Rising score or label popup that fades out over its life.
     *
     * Mutable state for one floating text label: position, vertical speed, scale, and remaining
     * life measured against maxLife.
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

    // ── SCORE ENTRY ──────────────────────────────────────────────────────────
    /**
     * One leaderboard row; isCurrentUser and isBot are flags alongside rank, name and score.
     *
     * Mutable row; whichever routine fills lbTop10 also assigns rank.
     *
     * One leaderboard entry, with flags marking the signed-in user's row and bot entries.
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
    // ── Monetization ────────────────────────────────────────────────────
    private final MonetizationManager monetization;
    private final RetentionEngine retention;
    /**
     * Preferences handed to the Google sign-in helper.
     */
    private final SharedPreferences prefs;
    private final Vibrator vibrator;
    /**
     * When null, drawHome skips the logo, glow and border but keeps their space in the layout.
     */
    private Bitmap bmpLogo;

    // ── Engine ────────────────────────────────────────────────────────────────
    // ─── ENGINES ─────────────────────────────────────────────────
    private final BrikkoEngine engine = new BrikkoEngine();

    /**
     * Only true between resume and pause; doFrame checks it, so a callback that is already queued
     * stops the loop instead of posting again.
     */
    private boolean running = false;
    /**
     * Seeded in resume so the first delta after a pause is one frame, not the whole time spent
     * paused.
     */
    private long lastNanos = 0L;
    /**
     * Seconds accumulated by update; the sine-based bobbing, rotation and flashing animations all
     * read it.
     *
     * Animation clock: drawHome passes it through sine waves at rates 3.2 and 2.4 to drive the
     * flash-card colour pulse and the logo bob.
     *
     * Drives the combo label pulse through sin(totalTime * 10).
     */
    private float totalTime = 0f;
    /**
     * Start time of the current run, used to work out the play duration sent with the score.
     */
    private long runStartMs = 0L;

    // 0 menu, 1 game, 6 and 7 leaderboard screens, 8 onboarding, 9 stage browser
    // Game Navigation and Systems
    // ─── SCREEN STATES ───────────────────────────────────────────
    // 0 = menu, 1 = playing, 3 = shop, 4 = daily reward screen
    /**
     * Drives the whole dispatch in onTouchEvent; the codes are listed above that method.
     */
    private int screen = SCR_HOME;
    /**
     * paused only matters on screen 1, where it diverts touches from play handling to the pause
     * modal. onboardingDone becomes true through either Next on the last step or Skip, and is
     * saved in both cases.
     *
     * While true, play is paused; only the pause button sets it here.
     */
    private boolean paused = false;
    // ─── BOOSTERS ────────────────────────────────────────────────
    // 0 = none, 1 = bomb, 2 = cross zap
    /**
     * Non-zero means a booster is armed; back and startMode both reset it to 0.
     *
     * The shown code treats 1 as the armed bomb and 2 as the armed zap. Any non-zero value turns
     * the board rim gold.
     */
    private int activeBoosterMode = 0;
    private boolean onboardingDone = false;
    /**
     * Back steps this down until it reaches 0, and the next back then finishes onboarding.
     *
     * Used directly as an index into three-element arrays in drawOnboarding, so it must stay
     * within 0..2.
     *
     * Runs from 0 to 2; Next increments it until it reaches 2, and the next Next finishes
     * onboarding.
     */
    private int onboardingStep = 0;

    // Player progression
    // ─── ECONOMY ─────────────────────────────────────────────────
    /**
     * 120 is only the field initializer; loadState replaces it with the saved value, or
     * config.startingCoins when nothing is saved.
     *
     * Shown on the coin card as "<n> AGS".
     *
     * Coin balance shown in the store header next to the cloud balance.
     *
     * Spend paths check the balance before subtracting, while purchase callbacks clamp the result
     * at zero.
     *
     * Local coin balance; on login it is merged with the cloud balance by keeping the larger
     * value.
     */
    private int walletAgs = 120;
    // ── High Scores ─────────────────────────────────────────────────────
    // ─── BEST SCORE ──────────────────────────────────────────────
    /**
     * Shown on the best-score badge; the classic hint shows it only once it reaches 1000.
     */
    private int bestClassicScore = 0;
    // ── Progression State ─────────────────────────────────────────────────────
    // ─── ADVENTURE MODE ──────────────────────────────────────────
    /**
     * Past 30 the badge shows an infinity mark instead of "/ 30+", and the badge colour switches
     * from orange to yellow.
     *
     * Highest unlocked adventure stage: a browser tile for stage s is playable only when s <=
     * adventureStage, and the value also sets the browser's page limit.
     */
    private int adventureStage = 1;
    /**
     * Stage the browser has highlighted. It sets the text of the details card and the number on
     * the PLAY button, and it need not lie on the page currently shown.
     *
     * Tile chosen in the stage browser; Play or a second tap on the same tile starts it.
     *
     * Stage chosen for the next adventure run; a victory moves it to the stage after the one just
     * cleared.
     */
    private int selectedAdventureStage = 1;
    /**
     * Zero-based page of 15 stage tiles.
     */
    private int stageBrowserPage = 0;
    /**
     * Star count from the last win. The victory overlay clamps it to 1..3 before drawing.
     */
    private int lastVictoryStars = 3;
    /**
     * Maps stage number (1 and up) to a star count of 1 to 3; loadState and applyCloudProgress
     * never store zero-star or sub-1 stages.
     *
     * Keyed by stage number, and a missing stage counts as zero stars; saved as a JSON object
     * whose keys are the stage numbers as strings.
     *
     * Per-stage star record. Tiles read it only through getStageStars, so its key and value
     * meaning follow that helper.
     *
     * Best star count per adventure stage; it is only ever raised, never lowered.
     */
    private final Map<Integer, Integer> stageStars = new HashMap<>();
    // ─── CHALLENGE MODE ──────────────────────────────────────────
    private int dailyWins = 0;
    /**
     * The daily puzzle counts as cleared only while this equals today's key from
     * RetentionEngine.localDayKey(0).
     *
     * Day key of the last daily win counted, so the same day adds at most one win.
     */
    private String dailyClearedKey = "";

    // Visual/audio preferences
    // ─── THEMES / LEADERBOARD ────────────────────────────────────
    /**
     * Index into THEMES, read on every frame, so it must always be a valid theme index.
     */
    private int selectedTheme = 0;
    /**
     * Must have the same length as THEMES, because loadState, buildProgressSnapshot and
     * applyCloudProgress index it up to THEMES.length.
     *
     * Indexed like THEMES and saved one flag per index as theme_unl_<i>.
     *
     * Indexed by the same theme index as THEMES and themeCards; true means the card shows EQUIP
     * instead of a price.
     */
    private final boolean[] unlockedThemes = new boolean[] { true, false, false, false, false };
    private boolean hapticsEnabled = true;

    // Cloud leaderboard
    private boolean lbLoading = false;
    /**
     * The period on screen now; results that arrive late for another period only update the daily
     * champion fields.
     *
     * Compared by equals against "DAILY", "MONTHLY" and "YEARLY". A null or any other value lights
     * no tab and falls through to the yearly champion title.
     *
     * Holds one of "DAILY", "MONTHLY" or "YEARLY"; it is used by refresh, report and the reload
     * after sign-out.
     *
     * Leaderboard period that loadSpotlight reloads after a successful login.
     */
    private String lbPeriod = "DAILY";
    /**
     * At most ten rows, each with rank set; it is cleared and rebuilt as a whole on every apply or
     * simulation.
     */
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
    /**
     * True after server or cached JSON with rows was applied, and false once the bot table was
     * built locally.
     *
     * Picks how a new classic best is shown: a locally simulated spotlight when false, a
     * recomputed local rank when true.
     */
    private boolean lbFromServer = false;
    /**
     * Time of the last accepted manual refresh; a rejected tap does not update it.
     */
    private long lastManualLbRefreshMs = 0L;
    // Daily champion spotlight
    /**
     * The name is cut to 11 characters and the message to 32 on the flash card.
     */
    private String potdName = "Amina_K";
    private int potdScore = 2450;
    private String potdMsg = "Beat my score to claim the Crown today!";

    /**
     * Seconds left to run; update counts it down and clamps it at zero.
     *
     * While shakeTimer is positive, the play layer is shifted by a random offset of up to
     * shakeStrength * u on each axis.
     *
     * shakeTimer and shakeStrength hold the strongest pending shake; boardFlashAlpha is the
     * starting opacity of the board flash.
     */
    private float shakeTimer = 0f;
    private float shakeStrength = 0f;
    /**
     * Fades at 2.8 per second in update, so a flash starting at 1.0 lasts about 0.36 s.
     *
     * Expected in 0..1. It is multiplied by 145 to give the alpha of the white board flash.
     */
    private float boardFlashAlpha = 0f;
    // Particles & float text
    /**
     * Shown score that catches up with engine.score over a few frames instead of jumping.
     *
     * The header prints this value, not a score read from the engine.
     */
    private int displayScore = 0;
    private final List<Particle> particles = new ArrayList<>();
    private final List<FloatText> floatTexts = new ArrayList<>();

    // ─── DRAG & DROP ─────────────────────────────────────────────
    /**
     * -1 means no tray piece is being dragged.
     *
     * Index into engine.tray. A negative value means no piece is being dragged.
     */
    private int dragTrayIdx = -1;
    /**
     * Index of the tray piece being dragged, or -1 when no drag is in progress.
     */
    private float dragScreenX = 0f;
    private float dragScreenY = 0f;
    /**
     * -1 means no snap position; snapValid tells whether the current snap position can be used.
     *
     * Grid origin of the dragged piece. The preview and the line highlights are drawn only while
     * snapValid is true.
     *
     * snapRow and snapCol are meaningful only while snapValid is true.
     */
    private int snapRow = -1;
    private int snapCol = -1;
    private boolean snapValid = false;
    /**
     * One flag per row and per column, eight of each.
     *
     * One flag per board row (and per column below), indexed 0..7. A flagged line is tinted gold
     * while the snap is valid.
     *
     * Filled by engine.previewClears with the rows and columns the snapped piece would complete.
     */
    private final boolean[] previewRows = new boolean[8];
    private final boolean[] previewCols = new boolean[8];

    // Ad Reward Modal
    /**
     * Seconds left before the ad reward is ready; the ad card shows it rounded up and treats any
     * value at or below zero as ready.
     *
     * The ad screen's continue button does nothing until this reaches zero or below.
     */
    private float adCountdown = 3.5f;
    // ─── ADS ─────────────────────────────────────────────────────
    // 0 = coins, 1 = revive, 2 = free bomb, 3 = reroll, 4 = free zap, 5 = daily reward, 6 = interstitial
    /**
     * A value of 6 switches the ad card to its sponsored-break wording, while any other value
     * shows the rewarded-video wording.
     *
     * Set through openAdModal(mode, returnScreen). Calls here use mode 0 from the shop, 1 for
     * revive and 5 for the doubled daily reward; mode 6 is the only one whose purchase callback
     * jumps back to adReturnScreen.
     */
    private int adMode = 0;
    private boolean adGranted = false;
    /**
     * Screen chosen for the ad flow; every caller shown here passes 1, the play screen.
     */
    private int adReturnScreen = SCR_HOME;

    // Layout/View metrics
    // ── State ─────────────────────────────────────────────────────────────────
    /**
     * Placeholder dimensions used until the real view size is known.
     *
     * View size in pixels; every horizontal position is measured from viewW and the bottom rows
     * from viewH.
     *
     * Surface width and height in pixels; all layout in both screens is computed from these, so
     * zero values collapse every rectangle.
     *
     * View size in pixels; both the centring and the settings fit calculation depend on these
     * being current before drawing.
     *
     * View size in pixels, used for the full-screen dim and for centring the cards vertically.
     */
    private float viewW = 1080f;
    private float viewH = 2200f;

    // ─── BOARD LAYOUT ────────────────────────────────────────────
    /**
     * Board geometry is recomputed by drawPlay on every frame, and cellSize is always boardSize /
     * 8.
     */
    private float boardLeft;
    private float boardTop;
    /**
     * Board geometry in view pixels; touch mapping, snapping and effect positions all depend on
     * these staying in step with drawing.
     */
    private float boardSize;
    private float cellSize;

    // ─── BUTTONS ─────────────────────────────────────────────────
    /**
     * Three slot rectangles, set again on every frame by the tray loop.
     */
    private final RectF[] traySlots = new RectF[] { new RectF(), new RectF(), new RectF() };

    /**
     * Bounds of the home controls, rewritten on every drawHome call; btnHomeAdBanner is emptied
     * when ads are removed.
     *
     * Hit areas are tested with contains; the ones that may be hidden are also checked with
     * isEmpty first, so a collapsed rectangle never takes a tap.
     */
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
    // bottom nav: Themes | Store | Daily | Cloud
    /**
     * Four bottom tabs; indices 0 to 3 open themes, shop, daily and settings.
     */
    private final RectF[] navTabs = new RectF[] { new RectF(), new RectF(), new RectF(), new RectF() };

    // Stage browser button rects (rebuilt every frame)
    /**
     * Fifteen tiles per page, matching the divisor 15 used for stageBrowserPage in loadState; the
     * slots start null and are filled in the constructor.
     *
     * On page p, tile i stands for stage p * 15 + 1 + i.
     */
    private final RectF[] stageTileRects = new RectF[15];
    /**
     * Navigation and play button bounds. They are only assigned inside drawStages and keep their
     * last drawn position between frames.
     */
    private final RectF btnStagePrev = new RectF();
    private final RectF btnStageNext = new RectF();
    private final RectF btnStagePlay = new RectF();

    // UI Rects
    private final RectF btnOnboardNext = new RectF();
    private final RectF btnOnboardSkip = new RectF();
    private final RectF btnGameHome = new RectF();
    private final RectF btnGameRestart = new RectF();
    private final RectF btnGameCoins = new RectF();
    private final RectF btnGamePause = new RectF();
    private final RectF btnBoostBomb = new RectF();
    private final RectF btnBoostReroll = new RectF();
    private final RectF btnBoostZap = new RectF();
    /**
     * Set to empty when ads are removed, so it keeps a zero-area rectangle.
     */
    private final RectF btnGameAdBanner = new RectF();

    // Modal button rects
    /**
     * drawPauseOverlay stacks these top to bottom as resume, restart and home.
     */
    private final RectF btnModalPrimary = new RectF();
    /**
     * Victory modal buttons. In stage mode all three are laid out; in other modes the tertiary
     * rect is emptied.
     */
    private final RectF btnModalSecondary = new RectF();
    private final RectF btnModalTertiary = new RectF();
    private final RectF btnBack = new RectF();
    /**
     * Banner bounds, set by drawSubScreenAdBanner, or emptied there when ads are removed so that
     * no earlier position survives.
     */
    private final RectF btnSubAdBanner = new RectF();

    private final RectF btnLbRefresh = new RectF();
    private final RectF btnLbEditMsg = new RectF();
    private final RectF btnLbReportMsg = new RectF();
    private final RectF btnLbSignIn = new RectF();
    /**
     * Order matches the LB_PERIODS array in onTouchEvent, so tab t loads period t.
     */
    private final RectF[] btnLbTabs = new RectF[] { new RectF(), new RectF(), new RectF() };

    private final RectF[] themeCards = new RectF[] { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF btnShopStarter = new RectF();
    private final RectF btnShopNoAds = new RectF();
    /**
     * Coin pack bounds, indexed like COIN_PACKS and rewritten by the pack loop in drawShop.
     */
    private final RectF[] shopPackBtns = new RectF[] { new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF btnShopRewardAd = new RectF();
    /**
     * Store back button bounds, written by drawShop each time it runs; stays empty until the store
     * has been drawn once.
     */
    private final RectF btnShopBack = new RectF();

    /**
     * Daily claim buttons, placed side by side inside the streak card by drawDaily.
     */
    private final RectF btnDaily1x = new RectF();
    private final RectF btnDaily2x = new RectF();
    /**
     * One rectangle per mission; drawDaily indexes these 0 to 2, the same indices it uses for the
     * RetentionEngine quest arrays.
     *
     * Only the first three entries are tested.
     */
    private final RectF[] dailyQuestBtns = new RectF[] { new RectF(), new RectF(), new RectF() };

    /**
     * These rectangles are allocated once and overwritten by set() during drawing, so they double
     * as tap targets without allocating new objects per frame.
     */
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

    // Reusable Paint object
    // ── Android objects ───────────────────────────────────────────────────────
    // ── Rendering Primitives ────────────────────────────────────────────
    /**
     * Shared fill paint; its style, colour, alpha and shader carry over between draw steps, so
     * each step resets the ones it relies on.
     *
     * Fill paint shared by all drawing steps; its style and color are overwritten before each use
     * rather than restored afterwards.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Separate paint for outlines, so stroke settings never leak into the fill paint.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Stroke paint for the dark text outline (see drawOutlinedText).
    private final Paint textOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared scratch rectangle and paths reused to avoid allocating during drawing.
     *
     * Scratch rectangle shared by the rim, the cells and the preview. Each use sets it again
     * before drawing.
     *
     * Shared scratch rectangle that drawPieceShape refills for every cell; it is only valid until
     * the next helper call overwrites it.
     */
    private final RectF tmpRect = new RectF();
    // Scratch path for drawing gem shapes without allocating per frame.
    private final Path gemPath = new Path();
    /**
     * Reused for the logo's rounded clip; it is reset before each use so old shapes do not pile
     * up.
     */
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
        api.setServerUrl(config.defaultBackendUrl);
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

    /*
     * Keeps one game session's state, including the current screen, progress, preferences and
     * leaderboard view, and connects it to a Choreographer frame loop, SharedPreferences and an online
     * API client. resume posts a frame callback. doFrame clamps the elapsed time, updates, draws and
     * posts itself again until pause clears running and removes the callback. Leaderboard rows first
     * come from a cached spotlight or a locally built bot table and are replaced when a fetch returns;
     * the potd fields for the daily champion are updated alongside. Progress is written to preferences
     * and also handed to the API as a pending snapshot for cloud sync.
     *
     * BrikkoGameView
     * Custom SurfaceView game surface driven by a Choreographer frame loop.
     */

    /**
     * force skips the API's timing checks. The snapshot is stored as pending before the network
     * call, so it is kept even if the call fails. applyCloudProgress runs before the toast, so the
     * toast shows the merged wallet and best score.
     */
    public void syncCloudProgress(final boolean force, final boolean showToast) {
        if (!api.isOnlineSession()) {
            if (showToast) Toast.makeText(getContext(), "Sign in online to sync AGS Cloud Save", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without force, it syncs only when the API says a launch sync or a stop flush is due.
        if (!force && !api.shouldAutoSyncOnLaunch() && !api.shouldFlushOnStop()) {
            return;
        }

        JSONObject snapshot = buildProgressSnapshot();
        api.savePendingSnapshot(snapshot, false);

        api.syncGameProgress("brikko", snapshot, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                applyCloudProgress(response);
                if (showToast) {
                    sound.playVictory();
                    Toast.makeText(getContext(), "Cloud synced: " + walletAgs + " AGS · Best " + bestClassicScore, Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String message) {
                if (showToast) Toast.makeText(getContext(), "Sync error: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reopens with the last period used, and loadSpotlight's refresh policy decides whether the
     * network is hit.
     */
    private void openLeaderboard() {
        sound.playClick();
        screen = SCR_LEADERBOARD;
        loadSpotlight(lbPeriod, false, false);
    }

    /**
     * Fills the screen at once from cache or simulation, then fetches only when forced or when the
     * API says a refresh is due.
     */
    private void loadSpotlight(final String period, final boolean force, final boolean showToast) {
        lbPeriod = period;
        JSONObject cached = api.getCachedSpotlight(period);
        if (cached != null) {
            applySpotlightJson(cached, period);
        } else {
            buildLocalSimulatedSpotlight(period);
        }

        if (!force && !api.shouldAutoRefreshSpotlight(period)) {
            return;
        }

        lbLoading = true;
        api.fetchChampionSpotlight(period, bestClassicScore, force, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                lbLoading = false;
                // If the user switched periods while the request was running, lbPeriod no longer
                // matches; a DAILY reply is still applied so the potd fields update, and
                // applySpotlightJson itself skips the list fields for a period that is not
                // current.
                if (period.equals(lbPeriod) || "DAILY".equals(period)) {
                    applySpotlightJson(response, period);
                }
                if (showToast) {
                    sound.playCoin();
                    Toast.makeText(getContext(), "Rankings refreshed!", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String message) {
                lbLoading = false;
                // A failed fetch keeps whatever is shown and only builds the bot table when
                // nothing is listed.
                if (lbTop10.isEmpty()) {
                    buildLocalSimulatedSpotlight(period);
                }
                if (showToast) {
                    Toast.makeText(getContext(), "Offline preview shown (server unreachable)", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads two shapes: a "champions" object with a "daily" entry, or a single "champion" that
     * counts as daily only when the period is DAILY. Missing potd keys keep their previous values.
     */
    private void applySpotlightJson(JSONObject res, String period) {
        if (res == null) return;
        JSONObject champ = res.optJSONObject("champion");
        JSONObject champs = res.optJSONObject("champions");
        JSONObject dailyChamp = null;
        if (champs != null) {
            dailyChamp = champs.optJSONObject("daily");
        } else if ("DAILY".equals(period)) {
            dailyChamp = champ;
        }

        if (dailyChamp != null) {
            potdName = dailyChamp.optString("username", potdName);
            potdScore = dailyChamp.optInt("score", potdScore);
            potdMsg = dailyChamp.optString("message", potdMsg);
        }

        // The daily spotlight above is updated even for a stale period; everything after this
        // point changes only the current period's view.
        if (!period.equals(lbPeriod)) return;
        lbFromServer = true;

        if (champ != null) {
            lbChampName = champ.optString("username", "Amina_K");
            lbChampScore = champ.optInt("score", 2450);
            lbChampMsg = champ.optString("message", "Beat my score to claim the Crown today!");
            lbChampCanEdit = champ.optBoolean("canEdit", false);
            lbChampIsBot = champ.optBoolean("isBot", false);
        }

        // Null entries are skipped, so a row without "rank" falls back to i + 1 from its position
        // in the JSON array.
        lbTop10.clear();
        JSONArray top10Json = res.optJSONArray("top10");
        if (top10Json != null) {
            for (int i = 0; i < Math.min(10, top10Json.length()); i++) {
                JSONObject obj = top10Json.optJSONObject(i);
                if (obj == null) continue;
                RankRow row = new RankRow();
                row.rank = obj.optInt("rank", i + 1);
                row.username = obj.optString("username", "Player");
                row.score = obj.optInt("score", 0);
                row.isCurrentUser = obj.optBoolean("isCurrentUser", false);
                row.isBot = obj.optBoolean("isBot", false);
                lbTop10.add(row);
            }
        }

        // An empty or missing top10 falls back to the bot table, which also sets lbFromServer back
        // to false.
        if (lbTop10.isEmpty()) {
            buildLocalSimulatedSpotlight(period);
            return;
        }

        // Never reports fewer players than the rows received.
        lbTotalPlayers = Math.max(lbTop10.size(), res.optInt("totalPlayers", lbTop10.size()));

        if (api.isLoggedIn()) {
            JSONObject myRank = res.optJSONObject("myRank");
            if (myRank != null) {
                // Missing fields get defaults: rank goes one past the total, and inTop10 follows
                // from that rank.
                lbMyRank = myRank.optInt("rank", lbTotalPlayers + 1);
                lbMyScore = myRank.optInt("score", bestClassicScore);
                lbMyInTop10 = myRank.optBoolean("inTop10", lbMyRank <= 10);
                lbPointsToTop10 = myRank.optInt("pointsToTop10", 0);
            } else {
                computeLocalMyRank();
            }
        } else {
            // When logged out, the user fields are zeroed and editing is turned off even if the
            // server sent canEdit true.
            lbMyRank = 0;
            lbMyScore = 0;
            lbMyInTop10 = false;
            lbPointsToTop10 = 0;
            lbChampCanEdit = false;
        }
    }

    /**
     * Ten bot rows get fixed, falling scores for DAILY, MONTHLY or any other period. Their names
     * are rotated by an offset taken from the local day key plus the period, so who sits where
     * changes from day to day while the scores stay the same.
     */
    private void buildLocalSimulatedSpotlight(String period) {
        String[] botNames = {"Amina_K", "Kofi_Blaze", "Yasmine99", "Mateo_Pro", "Sora_Zen", "Nadia_Star", "Darius_X", "Chloe_M", "Tarek_88", "Lina_Pop"};
        int[] botScores;
        if ("DAILY".equals(period)) {
            botScores = new int[]{2450, 2120, 1890, 1640, 1420, 1210, 980, 840, 720, 580};
        } else if ("MONTHLY".equals(period)) {
            botScores = new int[]{6800, 5950, 5200, 4650, 4100, 3600, 3150, 2700, 2250, 1850};
        } else {
            botScores = new int[]{14500, 12800, 11200, 9800, 8600, 7400, 6300, 5400, 4600, 3900};
        }

        // With offset 3, row 0 takes name 3 and row 9 takes name 2.
        int offset = Math.abs((RetentionEngine.localDayKey(0) + period).hashCode()) % 10;
        boolean loggedIn = api.isLoggedIn();
        String myName = loggedIn ? api.getUsername() : "";

        List<RankRow> combined = new ArrayList<RankRow>();
        for (int i = 0; i < 10; i++) {
            RankRow r = new RankRow();
            int rotated = (i + offset) % 10;
            r.username = botNames[rotated];
            r.score = botScores[i];
            r.isBot = true;
            r.isCurrentUser = false;
            combined.add(r);
        }

        // The user goes above the first bot whose score they meet or tie. Example, DAILY with best
        // 1500: 1640 is higher, 1420 is not, so insertIdx is 4, the user is rank 5 and the last
        // bot falls out of the ten.
        if (loggedIn && bestClassicScore > 0) {
            RankRow userRow = new RankRow();
            userRow.username = myName;
            userRow.score = bestClassicScore;
            userRow.isBot = false;
            userRow.isCurrentUser = true;

            // Stays at size 10 when the user beats no bot, and the min(10) copy below then drops
            // that row, so the user is not listed.
            int insertIdx = combined.size();
            for (int i = 0; i < combined.size(); i++) {
                if (bestClassicScore >= combined.get(i).score) {
                    insertIdx = i;
                    break;
                }
            }
            combined.add(insertIdx, userRow);
        }

        lbFromServer = false;
        lbTop10.clear();
        for (int i = 0; i < Math.min(10, combined.size()); i++) {
            RankRow r = combined.get(i);
            r.rank = i + 1;
            lbTop10.add(r);
        }

        // combined has 10 or 11 rows here; computeLocalMyRank may raise the total later.
        lbTotalPlayers = Math.max(10, combined.size());
        RankRow champRow = lbTop10.get(0);
        lbChampName = champRow.username;
        lbChampScore = champRow.score;
        // The saved slogan is shown only when the logged-in user holds #1; otherwise one of the
        // stock lines is used.
        String savedMsg = prefs.getString("local_champ_msg_" + period, "");
        lbChampCanEdit = loggedIn && champRow.isCurrentUser;
        lbChampIsBot = champRow.isBot;
        lbChampMsg = (loggedIn && champRow.isCurrentUser && !savedMsg.isEmpty())
                ? savedMsg
                : ((loggedIn && champRow.isCurrentUser) ? "Reigning #1 Champion! Tap Edit to set your quote!" : "Beat my score to claim the Crown today!");

        // For DAILY, the simulated champion also becomes the daily spotlight.
        if ("DAILY".equals(period)) {
            potdName = lbChampName;
            potdScore = lbChampScore;
            potdMsg = lbChampMsg;
        }

        if (loggedIn) {
            computeLocalMyRank();
        } else {
            lbMyRank = 0; lbMyScore = 0; lbMyInTop10 = false; lbPointsToTop10 = 0;
        }
    }

    /**
     * A row marked as the current user gives the exact rank. Otherwise it counts the rows scoring
     * strictly higher than the best score, and if the user would not fit, it estimates a rank past
     * 10.
     */
    private void computeLocalMyRank() {
        lbMyScore = bestClassicScore;
        lbMyInTop10 = false;
        // The score of the lowest listed row, or 500 when nothing is listed.
        int threshold = lbTop10.isEmpty() ? 500 : lbTop10.get(lbTop10.size() - 1).score;
        for (int i = 0; i < lbTop10.size(); i++) {
            if (lbTop10.get(i).isCurrentUser) {
                lbMyRank = lbTop10.get(i).rank;
                lbMyInTop10 = true;
                lbPointsToTop10 = 0;
                return;
            }
        }

        int rankPos = 0;
        for (RankRow r : lbTop10) {
            if (r.score > bestClassicScore) rankPos++;
        }
        // Example with ten rows and three scoring higher: rank 4. A best score of 0 never places.
        if (rankPos < 10 && bestClassicScore > 0) {
            lbMyRank = rankPos + 1;
            lbMyInTop10 = true;
            lbPointsToTop10 = 0;
        } else {
            // Estimate: threshold 580 and best 100 give a gap of 480, so rank 480/80+11 = 17 and
            // 481 points are needed. Best 0 gives 580/80+11 = 18.
            lbMyRank = Math.max(11, Math.max(1, threshold - bestClassicScore) / 80 + 11);
            lbPointsToTop10 = Math.max(1, threshold - bestClassicScore + 1);
            lbTotalPlayers = Math.max(lbTotalPlayers, lbMyRank);
        }
    }

    /**
     * Validates the slogan, stores it per period and updates the fields in memory before any
     * network call. When online it publishes and then force-refreshes, otherwise it keeps the
     * slogan only on this device.
     */
    private void openEditChampionMessageDialog() {
        final Context ctx = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("👑 Champion Slogan (" + lbPeriod + ")");

        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(48, 24, 48, 12);

        TextView info = new TextView(ctx);
        info.setText("Displayed to all Brikko players while you hold #1!\nMax 60 characters · No links or URLs.");
        info.setTextColor(Color.rgb(253, 224, 71));
        info.setPadding(0, 0, 0, 18);
        ll.addView(info);

        final EditText input = new EditText(ctx);
        input.setHint("e.g. Unstoppable x10 combo king!");
        // When the champion is a bot, the field starts empty instead of showing the bot's quote.
        input.setText(lbChampIsBot ? "" : lbChampMsg);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.GRAY);
        input.setSingleLine(true);
        ll.addView(input);
        builder.setView(ll);

        builder.setPositiveButton("PUBLISH", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String newMsg = input.getText().toString().trim();
                // Length is checked after trim, 1 to 60 characters; on failure only a toast
                // appears, because the dialog has already closed.
                if (newMsg.isEmpty() || newMsg.length() > 60) {
                    Toast.makeText(ctx, "Enter 1 to 60 characters.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Locale.US keeps lowercasing independent of the device language. The check looks
                // for substrings, so any text containing these fragments is rejected.
                String low = newMsg.toLowerCase(Locale.US);
                if (low.contains("http") || low.contains("www.") || low.contains(".com") || low.contains(".fr") || low.contains(".net") || low.contains(".io")) {
                    Toast.makeText(ctx, "Links/URLs are not allowed in Champion slogans.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Saved under the same local_champ_msg_ key that buildLocalSimulatedSpotlight
                // reads.
                prefs.edit().putString("local_champ_msg_" + lbPeriod, newMsg).apply();
                lbChampMsg = newMsg;
                if ("DAILY".equals(lbPeriod)) {
                    potdMsg = newMsg;
                }

                if (api.isOnlineSession()) {
                    api.updateChampionMessage(lbPeriod, newMsg, new AgsApiClient.ApiCallback() {
                        @Override public void onSuccess(JSONObject res) {
                            sound.playVictory();
                            Toast.makeText(ctx, "Champion message published live!", Toast.LENGTH_SHORT).show();
                            // The forced refresh lets the server's champion data replace the local
                            // edit.
                            loadSpotlight(lbPeriod, true, false);
                        }
                        @Override public void onError(String message) {
                            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    sound.playVictory();
                    Toast.makeText(ctx, "Saved locally! Sign in online to broadcast globally.", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("CANCEL", null);
        builder.show();
    }

    private void saveState() {
        // Always lets the snapshot trigger a cloud ping.
        saveStateInternal(true);
    }

    private void saveStateInternal(boolean allowCloudPing) {
        // All keys go through one editor, and apply() writes them without blocking.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("wallet_coins", walletAgs);
        ed.putInt("best_classic", bestClassicScore);
        ed.putInt("adv_stage", adventureStage);
        // A failure while building the stars JSON is caught, so the other keys are still written
        // and stage_stars_json keeps its previous value.
        try {
            JSONObject starsJson = new JSONObject();
            for (Map.Entry<Integer, Integer> e : stageStars.entrySet()) {
                starsJson.put(String.valueOf(e.getKey()), e.getValue());
            }
            ed.putString("stage_stars_json", starsJson.toString());
        } catch (Throwable ignored) { }
        ed.putInt("daily_wins", dailyWins);
        ed.putString("daily_cleared_key", dailyClearedKey);
        ed.putInt("selected_theme", selectedTheme);
        for (int i = 0; i < THEMES.length; i++) {
            ed.putBoolean("theme_unl_" + i, unlockedThemes[i]);
        }
        ed.putBoolean("sound_muted", sound.isMuted());
        ed.putBoolean("music_muted", sound.isMusicMuted());
        ed.putBoolean("haptics_on", hapticsEnabled);
        ed.putBoolean("onboarding_done", onboardingDone);
        ed.apply();

        // The same progress goes to the API as a pending snapshot; allowCloudPing decides whether
        // it may ping the cloud.
        api.savePendingSnapshot(buildProgressSnapshot(), allowCloudPing);
    }

    public void onAppSessionStarted(boolean fromNotification) {
        retention.onSessionStarted(adventureStage, fromNotification);
    }

    public void onAppSessionEnded() {
        // Saves first so the snapshot the flush sends is current, then tells retention the session
        // ended.
        saveState();
        if (api.shouldFlushOnStop()) {
            // Not forced, so syncCloudProgress re-checks its own conditions, which include the one
            // just tested.
            syncCloudProgress(false, false);
        }
        retention.onSessionEnded(adventureStage);
    }

    public void resume() {
        // Music restarts on every resume; the running check makes sure only one frame callback is
        // ever posted.
        sound.startMusic();
        sound.setMusicPaused(false);
        if (!running) {
            running = true;
            lastNanos = System.nanoTime();
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    public void pause() {
        sound.setMusicPaused(true);
        running = false;
        // Removing the callback together with clearing running stops the loop whether or not a
        // frame is already queued.
        Choreographer.getInstance().removeFrameCallback(this);
        saveState();
    }

    public void stopAudio() {
        sound.stopMusic();
        sound.release();
    }

    /**
     * Returns true when the back press was handled here. Screens 0 and 6 return false so the
     * caller handles them.
     */
    public boolean handleBackPressed() {
        if (screen == SCR_ONBOARDING) {
            if (onboardingStep > 0) {
                // Back at onboarding step 0 counts as finishing onboarding and saves that.
                onboardingStep--;
                return true;
            }
            onboardingDone = true;
            saveState();
            screen = SCR_HOME;
            return true;
        }
        if (screen == SCR_PLAY) {
            // In a game, back first cancels an armed booster, then leaves a finished run for the
            // menu, and otherwise toggles pause.
            if (activeBoosterMode != 0) {
                activeBoosterMode = 0;
                return true;
            }
            if (engine.gameOver || engine.stageWon) {
                screen = SCR_HOME;
                return true;
            }
            paused = !paused;
            return true;
        }
        if (screen == SCR_HOME || screen == SCR_AD_MODAL) {
            return false;
        }
        // Any other screen returns to the menu.
        screen = SCR_HOME;
        return true;
    }

    private void vibrate(int duration, int amplitude) {
        // Does nothing when haptics are off or the device has no vibrator.
        if (!hapticsEnabled || vibrator == null || !vibrator.hasVibrator()) return;
        try {
            // From Android O on, the amplitude is used through VibrationEffect; older versions
            // ignore it. Any exception is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                vibrator.vibrate(duration);
            }
        } catch (Throwable ignored) { }
    }

    // === ADVENTURE STAGE / STAR HELPERS ===
    private int getStageStars(int stage) {
        // A stage with no entry reads as 0 stars.
        Integer s = stageStars.get(stage);
        return s == null ? 0 : s;
    }

    private int getTotalStars() {
        int total = 0;
        for (Integer s : stageStars.values()) if (s != null) total += s;
        return total;
    }

    private void openStageBrowser() {
        sound.playClick();
        // Keeps the selection between 1 and the highest unlocked stage. The page is (stage − 1) /
        // 15, so stage 31 opens page 2.
        selectedAdventureStage = Math.max(1, Math.min(adventureStage, selectedAdventureStage));
        stageBrowserPage = Math.max(0, (selectedAdventureStage - 1) / 15);
        screen = SCR_STAGES;
    }

    private void startAdventureStage(int stage) {
        // Clamped so a locked stage cannot be started.
        selectedAdventureStage = Math.max(1, Math.min(adventureStage, stage));
        startMode(1);
    }

    // 0 classic, 1 adventure, anything else daily
    private void startMode(int md) {
        // Resets booster, pause, drag, effects and run start time before the engine starts. The
        // daily mode is seeded with today's date as an eight-digit year-month-day integer.
        sound.playClick();
        activeBoosterMode = 0;
        paused = false;
        dragTrayIdx = -1;
        particles.clear();
        floatTexts.clear();
        runStartMs = System.currentTimeMillis();

        if (md == 0) engine.startClassic();
        else if (md == 1) {
            // Clamped again because selectedAdventureStage can also be set without going through
            // startAdventureStage.
            selectedAdventureStage = Math.max(1, Math.min(adventureStage, selectedAdventureStage));
            engine.startAdventure(selectedAdventureStage);
        } else {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
            int dKey = Integer.parseInt(df.format(new Date()));
            engine.startDaily(dKey);
        }
        // The score shown on screen starts at zero for every run.
        displayScore = 0;
        screen = SCR_PLAY;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // A callback that was already queued when pause ran stops here without posting another.
        if (!running) return;
        // Delta is in seconds, clamped from 0.001 to 0.05; a 200 ms stall updates as 0.05, so one
        // long frame cannot jump the game far ahead.
        float delta = Math.min(0.05f, Math.max(0.001f, (frameTimeNanos - lastNanos) / 1000000000f));
        lastNanos = frameTimeNanos;

        update(delta);
        drawCurrentFrame();
        // Posts the next frame only after updating and drawing, so at most one callback is ever
        // pending.
        Choreographer.getInstance().postFrameCallback(this);
    }

    /*
     * Renders the game onto a SurfaceView in two steps per frame. update advances the timers, the
     * animated score counter, the particles, the floating texts and the ad countdown. drawCurrentFrame
     * then locks the surface canvas, paints the themed backdrop and calls one drawing routine picked
     * by the integer screen code. All layout numbers are in reference pixels for a 1080-wide canvas,
     * multiplied by s = width / 1080. Every routine shares one Paint, so each one sets the shader,
     * style, color and alpha it needs before drawing.
     */

    /**
     * dtSeconds is the time since the previous update; every rate below is per second and scales
     * with it.
     */
    private void update(float dtSeconds) {
        totalTime += dtSeconds;
        if (shakeTimer > 0) shakeTimer = Math.max(0f, shakeTimer - dtSeconds);
        if (boardFlashAlpha > 0) boardFlashAlpha = Math.max(0f, boardFlashAlpha - dtSeconds * 2.8f);
        
        // Smooth score interpolation
        if (displayScore < engine.score) {
            int gap = engine.score - displayScore;
            // Closes a share min(1, dt·16) of the gap, at least 1 point. Example: gap 1000 at dt
            // 0.016 gives step 256. The step never exceeds the gap, so the counter never
            // overshoots, and the minimum of 1 keeps small gaps from stalling when the product
            // truncates to 0.
            int step = Math.max(1, (int) (gap * Math.min(1f, dtSeconds * 16f)));
            displayScore += step;
        } else {
            // Also snaps the counter down at once when the engine score drops below it.
            displayScore = engine.score;
        }
        
        // Particle physics simulation
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle pt = particles.get(i);
            pt.life -= dtSeconds;
            if (pt.life <= 0) {
                particles.remove(i);
                continue;
            }
            pt.x += pt.vx * dtSeconds;
            pt.y += pt.vy * dtSeconds;
            // Gravity of 1250 px/s² in raw, unscaled pixels is added after the move, so each
            // position step uses the previous frame's velocity.
            pt.vy += 1250f * dtSeconds;
        }
        
        // Float text motion
        for (int i = floatTexts.size() - 1; i >= 0; i--) {
            FloatText ft = floatTexts.get(i);
            ft.life -= dtSeconds;
            if (ft.life <= 0) {
                floatTexts.remove(i);
                continue;
            }
            ft.y += ft.vy * dtSeconds;
        }
        
        // Ad modal countdown
        if (screen == SCR_AD_MODAL && adCountdown > 0) {
            adCountdown = Math.max(0f, adCountdown - dtSeconds);
        }
    }

    /**
     * Skips the frame if the surface is not valid or lockCanvas returns null; in both cases there
     * is no canvas to post.
     */
    private void drawCurrentFrame() {
        SurfaceHolder holder = getHolder();
        Surface surface = holder.getSurface();
        if (!surface.isValid()) {
            return;
        }

        Canvas c = holder.lockCanvas();
        if (c == null) {
            return;
        }
        // The finally block posts the canvas even if a drawing routine throws, so the surface is
        // never left locked.
        try {
            viewW = c.getWidth();
            viewH = c.getHeight();
            // Example: a 1440-wide canvas gives s = 1.333, so a 48 reference margin becomes 64 px.
            float s = viewW / 1080f; // scale relative to reference 1080px width
            ThemePalette theme = THEMES[selectedTheme];

            // Draw gradient background + floating blocks
            drawAmbientBackdrop(c, theme, s);

            // Render Screen
            if (screen == SCR_ONBOARDING) {
                drawOnboarding(c, theme, s);
            } else if (screen == SCR_HOME) {
                drawHome(c, theme, s);
            } else if (screen == SCR_PLAY) {
                drawPlay(c, theme, s);
            } else if (screen == SCR_THEMES) {
                drawThemes(c, theme, s);
            } else if (screen == SCR_SHOP) {
                drawShop(c, theme, s);
            } else if (screen == SCR_DAILY) {
                drawDaily(c, theme, s);
            } else if (screen == SCR_SETTINGS) {
                drawSettings(c, theme, s);
            } else if (screen == SCR_AD_MODAL) {
                drawAdModal(c, theme, s);
            } else if (screen == SCR_LEADERBOARD) {
                drawLeaderboard(c, theme, s);
            } else if (screen == SCR_STAGES) {
                drawStages(c, theme, s);
            }
        } finally {
            holder.unlockCanvasAndPost(c);
        }
    }

    private void drawAmbientBackdrop(Canvas c, ThemePalette theme, float s) {
        // Fills with the bottom color first, then covers the whole view with a vertical gradient
        // from bgTop to bgBot.
        c.drawColor(theme.bgBot);

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        paint.setShader(new LinearGradient(0f, 0f, 0f, viewH, theme.bgTop, theme.bgBot, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, viewW, viewH, paint);
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);

        // Accent glow centered at 50% width and 22% height, with a radius of 72% width, fading
        // from alpha 46 to fully transparent.
        paint.setShader(new RadialGradient(
                viewW * 0.50f,
                viewH * 0.22f,
                viewW * 0.72f,
                Color.argb(46, Color.red(theme.accent), Color.green(theme.accent), Color.blue(theme.accent)),
                Color.argb(0, 0, 0, 0),
                Shader.TileMode.CLAMP
        ));
        c.drawCircle(viewW * 0.50f, viewH * 0.22f, viewW * 0.72f, paint);
        paint.setShader(null);

        // Decorative floating blocks are drawn only on the home and onboarding screens.
        if (screen == SCR_HOME || screen == SCR_ONBOARDING) {
            for (int i = 0; i < 6; i++) {
                // Six columns from 12% of the width in steps of 16.5%, so the last one sits at
                // 94.5%.
                float px = viewW * (0.12f + i * 0.165f);
                // Rows cycle through 18%, 46% and 74% of the height, each bobbing ±24s at its own
                // frequency and phase.
                float py = viewH * (0.18f + (i % 3) * 0.28f) + (float) Math.sin(totalTime * (0.65f + i * 0.12f) + i) * 24f * s;
                // Sizes cycle through 56, 76 and 96 reference pixels.
                float size = (56f + (i % 3) * 20f) * s;
                int col = theme.blocks[i % theme.blocks.length];
                paint.setColor(Color.argb(24, Color.red(col), Color.green(col), Color.blue(col)));
                c.save();
                // Each block spins about its own center, even indices at +5°/s and odd at −5°/s;
                // save/restore keeps the rotation from leaking into later drawing.
                c.rotate(23f * i + totalTime * (i % 2 == 0 ? 5f : -5f), px, py);
                RectF r = new RectF(px - size * 0.5f, py - size * 0.5f, px + size * 0.5f, py + size * 0.5f);
                c.drawRoundRect(r, 14f * s, 14f * s, paint);
                c.restore();
            }
        }
        // Leaves the shared paint opaque white for the next routine.
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
    }

    private void drawOnboarding(Canvas c, ThemePalette theme, float s) {
        float m = 48 * s;
        
        int accentHighlight;
        // Steps other than 0 and 1 fall through to the third color.
        if (onboardingStep == 0) accentHighlight = Color.rgb(56, 189, 248); // Sky cyan
        else if (onboardingStep == 1) accentHighlight = Color.rgb(245, 158, 11); // Amber gold
        else accentHighlight = Color.rgb(16, 185, 129); // Teal neon

        float topOffset = 54 * s;
        float logoH = 112 * s;
        // The illustration is capped at 540s or a quarter of the view height, whichever is
        // smaller.
        float illustrationH = Math.min(540 * s, viewH * 0.250f);
        float copyH = 300 * s;
        float ctaH = 132 * s;
        float skipH = 74 * s;
        float gap = 22 * s;
        // Total height of the column. Example: with s = 1 and viewH 2400, the illustration is 540,
        // so stackH is 1290 and startY is (2400 − 1290)/2 = 555.
        float stackH = topOffset + gap + logoH + illustrationH + copyH + 34 * s + ctaH + gap + skipH;
        // Centers the column vertically but never starts it higher than 72s, so on short screens
        // the lower part can run off the bottom.
        float startY = Math.max(72 * s, (viewH - stackH) * 0.5f);

        // 1. Brand eyebrow
        drawOutlinedText(c, "PIXEL HARBOR LABS · BRIKKO", viewW * 0.5f, startY + 36 * s, 30 * s, Color.rgb(125, 211, 252), Paint.Align.CENTER);

        // 2. Main guide card
        float cardTop = startY + topOffset + gap;
        // The card spans the logo, illustration and copy heights.
        RectF guideRect = new RectF(m, cardTop, viewW - m, cardTop + logoH + illustrationH + copyH);
        drawStyledCard(c, guideRect, accentHighlight, 34 * s, s);

        RectF titleBadge = new RectF(guideRect.centerX() - 160 * s, guideRect.top + 28 * s, guideRect.centerX() + 160 * s, guideRect.top + 90 * s);
        drawGlossyPill(c, titleBadge, accentHighlight, Color.rgb(30, 41, 68), 31 * s);
        // Shows the step number counting from 1.
        drawOutlinedText(c, "GUIDE   " + (onboardingStep + 1) + " / 3", titleBadge.centerX(), titleBadge.centerY() + 11 * s, 30 * s, Color.WHITE, Paint.Align.CENTER);

        float illTop = titleBadge.bottom + 24 * s;
        // The illustration panel is inset 28s from the card sides and starts below the title
        // badge.
        RectF illRect = new RectF(guideRect.left + 28 * s, illTop, guideRect.right - 28 * s, illTop + illustrationH);
        drawPill(c, illRect, Color.rgb(12, 18, 38), Color.argb(120, Color.red(accentHighlight), Color.green(accentHighlight), Color.blue(accentHighlight)), 3 * s);
        drawOnboardingIllustration(c, onboardingStep, illRect, theme, s);

        // Dynamic copy
        String[] slideTitles = {"DRAG, SNAP & COMBO ×10", "3 MODES & POWER BOOSTERS", "UNIFIED AGS & CLOUD SAVE"};
        String[] slideDescs = {
            "Drag blocks onto the 8×8 board to fill lines.",
            "Play Classic, Adventure Gems & Daily Board.",
            "Earn AGS from combos, streaks & daily quests."
        };
        String[] slideHints = {
            "Clear rows & columns together for huge combos!",
            "Use Bomb, Reroll & Cross Zap to save tight runs!",
            "Sign in with Google or Email to sync everywhere!"
        };

        // Each of the three copy lines is placed at a fixed offset below the illustration and
        // picked from its array by onboardingStep.
        drawOutlinedText(c, slideTitles[onboardingStep], guideRect.centerX(), illRect.bottom + 72 * s, 44 * s, Color.WHITE, Paint.Align.CENTER);
        drawText(c, slideDescs[onboardingStep], guideRect.centerX(), illRect.bottom + 134 * s, 31 * s, Color.rgb(226, 232, 240), Paint.Align.CENTER);
        drawText(c, slideHints[onboardingStep], guideRect.centerX(), illRect.bottom + 180 * s, 31 * s, Color.rgb(186, 204, 230), Paint.Align.CENTER);

        float dotY = guideRect.bottom - 44 * s;
        for (int i = 0; i < 3; i++) {
            // Dots sit at −52s, 0 and +52s from the card center; the current step is drawn as a
            // 48s-wide dash instead of a dot.
            float dx = guideRect.centerX() + (i - 1) * 52 * s;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == onboardingStep ? accentHighlight : Color.rgb(51, 65, 85));
            if (i == onboardingStep) {
                RectF dash = new RectF(dx - 24 * s, dotY - 10 * s, dx + 24 * s, dotY + 10 * s);
                c.drawRoundRect(dash, 10 * s, 10 * s, paint);
            } else {
                c.drawCircle(dx, dotY, 10 * s, paint);
            }
        }

        // 3. CTA
        float ctaTop = guideRect.bottom + 34 * s;
        btnOnboardNext.set(m, ctaTop, viewW - m, ctaTop + ctaH);
        // Only the last step swaps to green and the start label.
        if (onboardingStep < 2) {
            draw3DGameButton(c, btnOnboardNext, Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), 28 * s, s);
            drawOutlinedText(c, "NEXT STEP  \u25B6", btnOnboardNext.centerX(), btnOnboardNext.centerY() + 14 * s, 44 * s, Color.WHITE, Paint.Align.CENTER);
        } else {
            draw3DGameButton(c, btnOnboardNext, Color.rgb(20, 212, 148), Color.rgb(5, 150, 105), Color.rgb(4, 96, 82), 28 * s, s);
            drawOutlinedText(c, "START PLAYING!  \u25B6", btnOnboardNext.centerX(), btnOnboardNext.centerY() + 14 * s, 44 * s, Color.WHITE, Paint.Align.CENTER);
        }

        // The skip area spans the middle 56% of the width just below the CTA; only its label is
        // drawn.
        btnOnboardSkip.set(viewW * 0.22f, btnOnboardNext.bottom + 18 * s, viewW * 0.78f, btnOnboardNext.bottom + 18 * s + skipH);
        drawOutlinedText(c, "SKIP TUTORIAL", btnOnboardSkip.centerX(), btnOnboardSkip.centerY() + 10 * s, 31 * s, Color.rgb(148, 163, 184), Paint.Align.CENTER);
    }

    private void drawOnboardingIllustration(Canvas c, int step, RectF area, ThemePalette theme, float s) {
        float cx = area.centerX();
        // Oscillates in [−1, 1] at 3.5 rad/s and drives the small bobbing offsets below.
        float pulse = (float) Math.sin(totalTime * 3.5f);

        if (step == 0) {
            // Layout step: 5x5 mini grid placement simulation
            float plot = Math.min(area.width() * 0.56f, area.height() - 122 * s);
            float bs = plot / 5f;
            float gx = cx - plot / 2f;
            float gy = area.top + 26 * s;

            // 0 is an empty cell; n > 0 draws theme.blocks[(n − 1) % length].
            int[][] simCells = {
                {0, 1, 0, 0, 2},
                {3, 3, 3, 3, 3},
                {0, 4, 4, 0, 2},
                {5, 0, 1, 1, 0},
                {0, 0, 0, 6, 0}
            };
            // Alternates every 1/1.4 ≈ 0.71 s and drives the flash on the full row.
            boolean flashStep = ((int)(totalTime * 1.4f) % 2 == 0);
            for (int r = 0; r < 5; r++) {
                for (int col = 0; col < 5; col++) {
                    // Each cell is inset 4s on every side, leaving an 8s gutter between neighbors.
                    RectF simC = new RectF(gx + col * bs + 4 * s, gy + r * bs + 4 * s, gx + (col + 1) * bs - 4 * s, gy + (r + 1) * bs - 4 * s);
                    if (simCells[r][col] == 0) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(theme.cellEmpty);
                        c.drawRoundRect(simC, 10 * s, 10 * s, paint);
                    } else {
                        int colId = simCells[r][col] - 1;
                        int drawCol = theme.blocks[colId % theme.blocks.length];
                        
                        // Highlight line clear combo layer
                        if (r == 1 && flashStep) {
                            drawCol = Color.rgb(250, 204, 21);
                        }
                        // The fourth argument is 1 only for row 0, column 1 and 0 for every other
                        // cell.
                        drawBeveledBlock(c, simC, drawCol, (r == 0 && col == 1) ? 1 : 0, 12 * s);
                    }
                }
            }

            // Combo callout
            drawOutlinedText(c, "\uD83D\uDD25 COMBO ×3   +360!", cx, area.bottom - 30 * s + pulse * 5 * s, 38 * s, Color.rgb(253, 224, 71), Paint.Align.CENTER);

        } else if (step == 1) {
            // Modes & boosters layout
            float mw = (area.width() - 72 * s) / 3f;
            float mh = Math.min(220 * s, area.height() * 0.44f);
            float bh = Math.min(160 * s, area.height() * 0.34f);
            float totalStack = mh + 30 * s + bh;
            // Centers the mode cards, the 30s gap and the boosters as one block within the panel
            // height.
            float vOffset = area.top + (area.height() - totalStack) * 0.5f;
            
            // Mode cards
            String[] mLabels = {"CLASSIC", "ADVENTURE", "DAILY"};
            String[] mEmojis = {"\u25B6", "\u25C6", "\u2605"};
            int[] mColors = {Color.rgb(16, 185, 129), Color.rgb(245, 158, 11), Color.rgb(139, 92, 246)};
            
            for (int am = 0; am < 3; am++) {
                float axp = area.left + 20 * s + am * (mw + 16 * s);
                RectF mR = new RectF(axp, vOffset, axp + mw, vOffset + mh);
                draw3DGameButton(c, mR, mColors[am], Color.rgb(30, 41, 68), Color.rgb(15, 23, 42), 22 * s, s);
                drawOutlinedText(c, mEmojis[am], mR.centerX(), mR.centerY() - 10 * s, 50 * s, Color.WHITE, Paint.Align.CENTER);
                drawOutlinedText(c, mLabels[am], mR.centerX(), mR.bottom - 28 * s, 27 * s, Color.WHITE, Paint.Align.CENTER);
            }
            
            // Booster tiles
            float byOffset = vOffset + mh + 30 * s;
            RectF bomR = new RectF(area.left + 20 * s, byOffset, area.left + 20 * s + mw, byOffset + bh);
            RectF rerR = new RectF(bomR.right + 16 * s, byOffset, bomR.right + 16 * s + mw, byOffset + bh);
            // The right edge is taken from area.right − 20s, which works out to the same width mw
            // as the other two tiles.
            RectF zapR = new RectF(rerR.right + 16 * s, byOffset, area.right - 20 * s, byOffset + bh);
            
            drawBooster3D(c, bomR, "\uD83D\uDCA3 BOMB", "3×3 BLAST", true, Color.rgb(239, 68, 68), Color.rgb(185, 28, 28), Color.rgb(127, 29, 29), s);
            drawBooster3D(c, rerR, "\u21BB REROLL", "NEW TRAY", true, Color.rgb(14, 165, 233), Color.rgb(3, 105, 161), Color.rgb(12, 74, 110), s);
            drawBooster3D(c, zapR, "\u26A1 ZAP", "ROW+COL", true, Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), Color.rgb(120, 53, 15), s);

        } else {
            // Sync step: animated coin pack art
            float fs = Math.min(138 * s, area.height() * 0.27f);
            CoinArtRenderer.drawPackArt(c, cx, area.top + area.height() * 0.40f + pulse * 6 * s, fs, 3);

            // Sync Pill overlay
            RectF syncPill = new RectF(area.left + 44 * s, area.bottom - 134 * s, area.right - 44 * s, area.bottom - 30 * s);
            drawGlossyPill(c, syncPill, Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), 26 * s);
            drawOutlinedText(c, "\u2601  GOOGLE · EMAIL · UNIFIED AGS", syncPill.centerX(), syncPill.centerY() + 12 * s, 31 * s, Color.WHITE, Paint.Align.CENTER);
        }
    }

    /*
     * Draws the home screen of a block puzzle game onto a Canvas and lays out every tappable control
     * as it draws. Each control's bounds are written into a final RectF field, so after a draw the
     * fields hold that frame's layout. drawHome reads the view's own state (wallet, best score, stage,
     * daily result, player of the day) and asks the API client, monetization manager and retention
     * engine for login, ad-removal, streak and reward state. All sizes come from a scale factor and
     * the view size. A top-bar factor shrinks the fixed rows on short screens, and a fit factor
     * shrinks the middle column so it fits between them. The shared Paint objects are changed by each
     * step, so every step sets the style and colour it needs before drawing.
     *
     * Keeps the player state shown on the home screen, one reusable rectangle per home control, and
     * the drawing tools those controls share; the rectangles are changed in place on each draw, never
     * replaced.
     */

    // ---------------- HOME SCREEN ----------------
    private void drawHome(Canvas canvas, ThemePalette palette, float scale) {
        // the top bar shrinks on short screens
        float topScale = Math.min(1.0F, viewH / 1920.0F);
        // Widths and horizontal offsets scale by scale alone, while the top-bar and bottom-nav
        // heights also scale by topScale. Example: viewH 1440 gives topScale 0.75, and any height
        // of 1920 or more gives 1.
        float margin = scale * 40.0F;
        // Top bar runs from 50 to 144 design units down; at scale 1 and topScale 0.75 that is 37.5
        // to 108 px.
        float topBarTop = 50.0F * scale * topScale;
        float topBarBottom = topBarTop + 94.0F * scale * topScale;

        // Profile / sign-in pill
        btnHomeProfile.set(margin, topBarTop, 286.0F * scale + margin, topBarBottom);
        // Green gradient when logged in, blue when not; the label below follows the same check.
        int profileTop = api.isLoggedIn() ? Color.rgb(16, 185, 129) : Color.rgb(37, 99, 235);
        int profileBottom = api.isLoggedIn() ? Color.rgb(5, 150, 105) : Color.rgb(29, 78, 216);
        float pillRadius = 28.0F * scale * topScale;
        drawGlossyPill(canvas, btnHomeProfile, profileTop, profileBottom, pillRadius);
        // Username is cut to 9 characters so it fits the 286-unit pill.
        String profileLabel = api.isLoggedIn() ? "\u25cf " + truncate(api.getUsername(), 9) : "SIGN IN";
        float topBarTextDrop = 12.0F * scale * topScale;
        float topBarTextSize = 34.0F * scale * topScale;
        drawOutlinedText(canvas, profileLabel, btnHomeProfile.centerX(), btnHomeProfile.centerY() + topBarTextDrop,
                topBarTextSize, Color.WHITE, Paint.Align.CENTER);

        // Settings cog
        btnHomeSettings.set(viewW - margin - 108.0F * scale, topBarTop, viewW - margin, topBarBottom);
        float cardRadius = 26.0F * scale * topScale;
        drawStyledCard(canvas, btnHomeSettings, Color.rgb(120, 138, 164), cardRadius, scale);
        drawOutlinedText(canvas, "\u2699", btnHomeSettings.centerX(),
                btnHomeSettings.centerY() + 19.0F * scale * topScale, 54.0F * scale * topScale, Color.WHITE, Paint.Align.CENTER);

        // Wallet balance with a "+" top-up badge
        // Coin card sits 18 units left of the cog and is 332 units wide, so it moves with the cog
        // when the width changes.
        btnHomeCoins.set(btnHomeSettings.left - 18.0F * scale - 332.0F * scale, topBarTop, btnHomeSettings.left - 18.0F * scale,
                topBarBottom);
        float coinCardRadius = 46.0F * scale * topScale;
        drawStyledCard(canvas, btnHomeCoins, Color.rgb(250, 204, 21), coinCardRadius, scale);
        // The coin's radius reuses pillRadius (28 units × topScale).
        CoinArtRenderer.drawAgsCoin(canvas, btnHomeCoins.left + 46.0F * scale, btnHomeCoins.centerY(), pillRadius);
        String walletLabel = walletAgs + " AGS";
        drawOutlinedText(canvas, walletLabel, btnHomeCoins.centerX() + 6.0F * scale, btnHomeCoins.centerY() + topBarTextDrop,
                topBarTextSize, Color.rgb(254, 240, 138), Paint.Align.CENTER);
        // Reset here because earlier helpers may have left another style or colour on the shared
        // paint.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(16, 185, 129));
        // Draws the "+" top-up badge, a circle centred 38 units in from the card's right edge with
        // radius 26 × topScale.
        canvas.drawCircle(btnHomeCoins.right - 38.0F * scale, btnHomeCoins.centerY(), cardRadius, paint);
        drawOutlinedText(canvas, "+", btnHomeCoins.right - 38.0F * scale, btnHomeCoins.centerY() + 13.0F * scale * topScale,
                38.0F * scale * topScale, Color.WHITE, Paint.Align.CENTER);

        // Champion ranking pill and guide pill
        float rowTop = topBarBottom + 14.0F * scale * topScale;
        float rowBottom = rowTop + 82.0F * scale * topScale;
        btnHomeRank.set(margin, rowTop, margin + 306.0F * scale, rowBottom);
        drawGlossyPill(canvas, btnHomeRank, Color.rgb(245, 158, 11), Color.rgb(161, 72, 10), cardRadius);
        drawKingCrown(canvas, btnHomeRank.left + 48.0F * scale, btnHomeRank.centerY() + 2.0F * scale, 26.0F * scale * topScale);
        float rowTextDrop = 11.0F * scale * topScale;
        float rowTextSize = 32.0F * scale * topScale;
        drawOutlinedText(canvas, "CHAMPION", btnHomeRank.centerX() + 24.0F * scale, btnHomeRank.centerY() + rowTextDrop,
                rowTextSize, Color.rgb(254, 249, 195), Paint.Align.CENTER);
        // Guide pill is right-aligned and 258 units wide, mirroring the rank pill on the left.
        btnHomeGuide.set(viewW - margin - 258.0F * scale, rowTop, viewW - margin, rowBottom);
        drawGlossyPill(canvas, btnHomeGuide, Color.rgb(14, 165, 233), Color.rgb(3, 105, 161), cardRadius);
        drawOutlinedText(canvas, "? GUIDE", btnHomeGuide.centerX(), btnHomeGuide.centerY() + rowTextDrop,
                33.0F * scale * topScale, Color.WHITE, Paint.Align.CENTER);

        // Ad banner at the bottom (hidden once ads are removed)
        float bannerHeight = monetization.areAdsRemoved() ? 0.0F : 112.0F * scale * topScale;
        float bottomGap = 16.0F * scale * topScale;
        float bannerTop = viewH - bottomGap - bannerHeight;
        if (!monetization.areAdsRemoved()) {
            btnHomeAdBanner.set(margin, bannerTop, viewW - margin, bannerHeight + bannerTop);
            float bannerRadius = 22.0F * scale * topScale;
            drawStyledCard(canvas, btnHomeAdBanner, Color.rgb(71, 85, 105), bannerRadius, scale);
            float adInset = scale * 20.0F;
            // The AD tag is 2 × bannerRadius tall, centred on the banner, and spans from 20 to 98
            // units in from its left edge.
            RectF adTag = new RectF(btnHomeAdBanner.left + adInset, btnHomeAdBanner.centerY() - bannerRadius,
                    btnHomeAdBanner.left + 98.0F * scale, btnHomeAdBanner.centerY() + bannerRadius);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(245, 158, 11));
            float tagRadius = 10.0F * scale;
            canvas.drawRoundRect(adTag, tagRadius, tagRadius, paint);
            // The tag's text size reuses cardRadius (26 × topScale units).
            drawText(canvas, "AD", adTag.centerX(), adTag.centerY() + tagRadius * topScale, cardRadius,
                    Color.rgb(15, 23, 42), Paint.Align.CENTER);
            drawText(canvas, "Go Ad-Free + 300 AGS", adTag.right + 18.0F * scale, btnHomeAdBanner.centerY() + rowTextDrop,
                    31.0F * scale * topScale, Color.WHITE, Paint.Align.LEFT);
            // The VIP pill is 2 × rowTextSize tall and ends 18 units in from the banner's right
            // edge.
            RectF vipPill = new RectF(btnHomeAdBanner.right - 178.0F * scale, btnHomeAdBanner.centerY() - rowTextSize,
                    btnHomeAdBanner.right - 18.0F * scale, btnHomeAdBanner.centerY() + rowTextSize);
            drawGlossyPill(canvas, vipPill, Color.rgb(139, 92, 246), Color.rgb(88, 28, 135), 20.0F * scale);
            drawOutlinedText(canvas, "VIP \u25b8", vipPill.centerX(), vipPill.centerY() + rowTextDrop,
                    30.0F * scale * topScale, Color.WHITE, Paint.Align.CENTER);
        } else {
            // Empties the rectangle so it no longer holds the bounds from a frame that showed the
            // banner.
            btnHomeAdBanner.setEmpty();
        }

        // Fit the middle content between the top rows and the bottom nav
        float navHeight = 144.0F * scale * topScale;
        // The nav sits on top of the banner with a bottomGap spacing, or 10 units above the screen
        // bottom margin when there is no banner.
        float navTop = bannerTop - (monetization.areAdsRemoved() ? scale * 10.0F : bottomGap) - navHeight;
        // Space for the middle column between the second row and the nav, never less than 700
        // units even if that overlaps on very short screens.
        float contentHeight = Math.max(700.0F * scale, navTop - 18.0F * scale * topScale - rowBottom);
        // Shrinks the middle column only when it is shorter than 1520 units. Example: scale 1 and
        // contentHeight 1216 give fit 0.8; taller content keeps fit at 1.
        float fit = Math.min(1.0F, contentHeight / (1520.0F * scale));
        float flashHeight = 114.0F * scale * fit;
        float logoSize = 212.0F * scale * fit;
        float titleBlockHeight = 126.0F * scale * fit;
        float statHeight = 112.0F * scale * fit;
        float classicHeight = 186.0F * scale * fit;
        float modeHeight = 306.0F * scale * fit;
        float missionHeight = 152.0F * scale * fit;
        float sectionGap = 22.0F * scale * fit;
        // The fixed blocks add up to 1296 units × fit, so spare is the leftover height. Example:
        // scale 1 and contentHeight 1520 give fit 1 and spare 224.
        float spare = Math.max(0.0F, contentHeight - flashHeight - (logoSize + titleBlockHeight + sectionGap
                + statHeight + sectionGap + classicHeight + sectionGap + modeHeight + sectionGap + missionHeight));
        // The gap above the flash card plus the gap between it and the logo equals the larger of
        // 36 × fit and 54% of spare. Example: spare 224 gives 120.96, so logoTop = rowBottom +
        // 120.96 + 114.
        float logoTop = rowBottom + (Math.max(36.0F * scale * fit, spare * 0.54F) + flashHeight);
        // Centres the flash card in the space above the logo. With the example above, flashTop =
        // rowBottom + 60.48, leaving 60.48 above and below it.
        float flashTop = (logoTop - rowBottom - flashHeight) * 0.5F + rowBottom;

        // Player-of-the-day flash card with a pulsing frame
        btnHomeChampFlash.set(margin, flashTop, viewW - margin, flashHeight + flashTop);
        // pulse moves between 0 and 1.
        float pulse = (float) Math.sin(totalTime * 3.2F) * 0.5F + 0.5F;
        // Green moves between 188 and 222 and blue between 21 and 76, so the frame pulses between
        // amber and pale yellow.
        int flashColor = Color.rgb(250, (int) (34.0F * pulse + 188.0F), (int) (pulse * 55.0F + 21.0F));
        float flashTextSize = 26.0F * scale * fit;
        // The flash text size also serves as the card's corner radius.
        drawStyledCard(canvas, btnHomeChampFlash, flashColor, flashTextSize, scale);
        float crownSize = 30.0F * scale * fit;
        drawKingCrown(canvas, btnHomeChampFlash.left + 52.0F * scale, btnHomeChampFlash.centerY() + 2.0F * scale, crownSize);
        String potdLine = "PLAYER OF THE DAY \u00b7 " + truncate(potdName, 11) + " \u00b7 " + potdScore;
        float potdHeadSize = 29.0F * scale * fit;
        drawOutlinedText(canvas, potdLine, btnHomeChampFlash.left + 98.0F * scale, btnHomeChampFlash.top + 48.0F * scale * fit,
                potdHeadSize, Color.rgb(253, 224, 71), Paint.Align.LEFT);
        String potdQuote = "\"" + truncate(potdMsg, 32) + "\"";
        float bottomInset = 20.0F * scale * fit;
        drawText(canvas, potdQuote, btnHomeChampFlash.left + 98.0F * scale, btnHomeChampFlash.bottom - bottomInset,
                flashTextSize, Color.rgb(226, 232, 240), Paint.Align.LEFT);
        // The TOP 10 pill is 2 × potdHeadSize tall, centred on the card, with its right edge 18
        // units in.
        RectF topTenPill = new RectF(btnHomeChampFlash.right - 172.0F * scale,
                btnHomeChampFlash.centerY() - potdHeadSize, btnHomeChampFlash.right - 18.0F * scale,
                btnHomeChampFlash.centerY() + potdHeadSize);
        drawGlossyPill(canvas, topTenPill, Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), 18.0F * scale);
        float pillTextDrop = 10.0F * scale * fit;
        drawOutlinedText(canvas, "TOP 10 \u25b8", topTenPill.centerX(), topTenPill.centerY() + pillTextDrop,
                flashTextSize, Color.WHITE, Paint.Align.CENTER);

        // Floating logo with a soft glow and rounded clip
        float bob = (float) Math.sin(totalTime * 2.4F) * 6.0F * scale * fit;
        if (bmpLogo != null) {
            float halfLogo = logoSize * 0.5F;
            RectF logoRect = new RectF(viewW * 0.5F - halfLogo, logoTop + bob, viewW * 0.5F + halfLogo,
                    logoTop + logoSize + bob);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setAlpha(255);
            float glowRadius = 0.8F * logoSize;
            // A white fill under a radial gradient gives a soft blue glow that fades to
            // transparent at 0.8 × logoSize from the logo centre.
            paint.setShader(new RadialGradient(logoRect.centerX(), logoRect.centerY(), glowRadius,
                    Color.argb(95, 56, 189, 248), Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP));
            canvas.drawCircle(logoRect.centerX(), logoRect.centerY(), glowRadius, paint);
            // Cleared at once, otherwise every later fill on the shared paint would use the
            // gradient.
            paint.setShader(null);
            // save/restore keeps the rounded clip to the bitmap draw, so later drawing is not
            // clipped.
            canvas.save();
            clipPath.reset();
            float logoCorner = 44.0F * scale * fit;
            clipPath.addRoundRect(logoRect, logoCorner, logoCorner, Path.Direction.CW);
            canvas.clipPath(clipPath);
            // A null source rectangle draws the whole bitmap scaled into logoRect.
            canvas.drawBitmap(bmpLogo, null, logoRect, paint);
            canvas.restore();
            // The border is drawn after restore so the stroke is not clipped to the rounded
            // rectangle.
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(4.5F * scale);
            strokePaint.setColor(Color.argb(165, 125, 211, 252));
            canvas.drawRoundRect(logoRect, logoCorner, logoCorner, strokePaint);
        }

        // Title and tagline
        float logoBottom = logoTop + logoSize;
        float titleY = logoBottom + 78.0F * scale * fit;
        drawOutlinedText(canvas, "BRIKKO", viewW * 0.5F, titleY, 92.0F * scale * fit, Color.WHITE, Paint.Align.CENTER);
        drawText(canvas, "SNAP \u00b7 COMBO \u00b7 MASTER THE 8\u00d78 BOARD", viewW * 0.5F,
                titleY + 42.0F * scale * fit, 27.0F * scale * fit, Color.rgb(125, 211, 252), Paint.Align.CENTER);

        // Stat badges: best score, adventure progress, daily wins
        float statTop = logoBottom + titleBlockHeight + sectionGap;
        float doubleMargin = margin * 2.0F;
        // Three badges share the width minus two 12-unit gaps. Example: viewW 1080 at scale 1
        // gives (1080 − 80 − 24) / 3 ≈ 325.3 px each.
        float statWidth = (viewW - doubleMargin - 24.0F * scale) / 3.0F;
        float statRight = margin + statWidth;
        float statBottom = statTop + statHeight;
        drawStatBadge(canvas, new RectF(margin, statTop, statRight, statBottom), "BEST SCORE",
                String.valueOf(bestClassicScore), Color.rgb(253, 224, 71), scale);
        // The middle badge runs from one gap after the first badge to margin + 2 × statWidth +
        // gap.
        btnHomeAdvStat.set(statRight + 12.0F * scale, statTop, statWidth * 2.0F + margin + 12.0F * scale, statBottom);
        String stageLabel = "STAGE " + adventureStage + (adventureStage > 30 ? " \u221e" : " / 30+");
        drawStatBadge(canvas, btnHomeAdvStat, "ADVENTURE \u00b7 MAP", stageLabel,
                adventureStage > 30 ? Color.rgb(250, 204, 21) : Color.rgb(251, 146, 60), scale);
        // The third badge starts after two badge-and-gap steps and ends at the right margin, which
        // absorbs rounding differences.
        drawStatBadge(canvas, new RectF(margin + (statWidth + 12.0F * scale) * 2.0F, statTop, viewW - margin, statBottom),
                "DAILY WINS", "\ud83c\udfc6 " + dailyWins, Color.rgb(192, 132, 252), scale);

        // Classic play button
        float classicTop = statBottom + sectionGap;
        btnPlayClassic.set(margin, classicTop, viewW - margin, classicTop + classicHeight);
        draw3DGameButton(canvas, btnPlayClassic, Color.rgb(20, 212, 148), Color.rgb(5, 140, 118),
                Color.rgb(4, 96, 82), 32.0F * scale, scale);
        drawOutlinedText(canvas, "\u25b6  PLAY CLASSIC", btnPlayClassic.centerX(), btnPlayClassic.centerY() - 6.0F * scale,
                56.0F * scale * fit, Color.WHITE, Paint.Align.CENTER);
        // The target shown is the best score, but never less than 1000.
        String classicHint = "Endless 8\u00d78 Combo Rush \u00b7 Beat " + Math.max(1000, bestClassicScore);
        float buttonTextSize = 28.0F * scale * fit;
        drawText(canvas, classicHint, btnPlayClassic.centerX(), btnPlayClassic.centerY() + 44.0F * scale * fit,
                buttonTextSize, Color.rgb(209, 250, 229), Paint.Align.CENTER);

        // Adventure button (left half)
        float modeTop = btnPlayClassic.bottom + sectionGap;
        // The adventure and daily buttons split the width equally around a 22-unit gap.
        float modeWidth = (viewW - doubleMargin - 22.0F * scale) * 0.5F;
        // The stage definition provides the title text and whether the current stage is infinite,
        // which picks the icon and pill label.
        BrikkoEngine.StageDef stageDef = BrikkoEngine.getStageDef(adventureStage);
        float adventureRight = margin + modeWidth;
        float modeBottom = modeTop + modeHeight;
        btnPlayAdventure.set(margin, modeTop, adventureRight, modeBottom);
        draw3DGameButton(canvas, btnPlayAdventure, Color.rgb(245, 168, 24), Color.rgb(202, 102, 8),
                Color.rgb(142, 66, 6), 30.0F * scale, scale);
        // The STAGES pill is fixed to the adventure button's top right, from 196 to 16 units in
        // from its right edge.
        btnHomeAdvMap.set(btnPlayAdventure.right - 196.0F * scale, btnPlayAdventure.top + 16.0F * scale * fit,
                btnPlayAdventure.right - 16.0F * scale, btnPlayAdventure.top + 66.0F * scale * fit);
        drawGlossyPill(canvas, btnHomeAdvMap, Color.rgb(120, 53, 15), Color.rgb(84, 34, 8), 18.0F * scale * fit);
        drawOutlinedText(canvas, "STAGES 30+\u221e", btnHomeAdvMap.centerX(),
                btnHomeAdvMap.centerY() + 9.0F * scale * fit, 22.0F * scale * fit, Color.rgb(254, 240, 138), Paint.Align.CENTER);
        String stageIcon = stageDef.isInfinite ? "\u221e" : "\u25c6";
        float iconSize = 54.0F * scale * fit;
        drawOutlinedText(canvas, stageIcon, btnPlayAdventure.left + 64.0F * scale,
                btnPlayAdventure.top + 0.25F * modeHeight, iconSize, Color.rgb(254, 249, 195), Paint.Align.CENTER);
        float modeTitleOffset = modeHeight * 0.48F;
        drawOutlinedText(canvas, "ADVENTURE", btnPlayAdventure.centerX(), btnPlayAdventure.top + modeTitleOffset,
                40.0F * scale * fit, Color.WHITE, Paint.Align.CENTER);
        // The stage line is cut to 23 characters after the title is upper-cased.
        String stageTitle = truncate(stageDef.isInfinite
                ? "STAGE " + adventureStage + " \u221e \u00b7 " + stageDef.title.toUpperCase(Locale.US)
                : "STAGE " + adventureStage + " \u00b7 " + stageDef.title.toUpperCase(Locale.US), 23);
        float modeSubOffset = modeHeight * 0.64F;
        drawText(canvas, stageTitle, btnPlayAdventure.centerX(), btnPlayAdventure.top + modeSubOffset, 24.0F * scale * fit,
                Color.rgb(255, 247, 214), Paint.Align.CENTER);
        float pillTopOffset = 74.0F * scale * fit;
        // The play pill is inset 34 units from each side and spans from 74 × fit to 20 × fit units
        // above the button's bottom.
        RectF adventurePill = new RectF(btnPlayAdventure.left + 34.0F * scale, btnPlayAdventure.bottom - pillTopOffset,
                btnPlayAdventure.right - 34.0F * scale, btnPlayAdventure.bottom - bottomInset);
        drawGlossyPill(canvas, adventurePill, Color.rgb(120, 53, 15), Color.rgb(84, 34, 8), 22.0F * scale);
        drawOutlinedText(canvas, stageDef.isInfinite ? "PLAY INFINITE \u25b6" : "PLAY STAGE \u25b6",
                adventurePill.centerX(), adventurePill.centerY() + pillTextDrop, buttonTextSize, Color.WHITE,
                Paint.Align.CENTER);

        // Daily puzzle button (right half)
        btnPlayDaily.set(adventureRight + 22.0F * scale, modeTop, viewW - margin, modeBottom);
        draw3DGameButton(canvas, btnPlayDaily, Color.rgb(149, 102, 255), Color.rgb(88, 62, 218),
                Color.rgb(55, 38, 156), 30.0F * scale, scale);
        // Compared against today's key, so a clear from an earlier day shows as not cleared.
        boolean dailyCleared = RetentionEngine.localDayKey(0).equals(dailyClearedKey);
        drawOutlinedText(canvas, dailyCleared ? "\u2713" : "\u2605", btnPlayDaily.centerX(),
                btnPlayDaily.top + modeHeight * 0.24F, iconSize, Color.rgb(253, 224, 71), Paint.Align.CENTER);
        drawOutlinedText(canvas, "DAILY PUZZLE", btnPlayDaily.centerX(), btnPlayDaily.top + modeTitleOffset,
                38.0F * scale * fit, Color.WHITE, Paint.Align.CENTER);
        String dailyLine = dailyCleared
                ? "CLEARED \u00b7 \ud83c\udfc6 " + dailyWins
                : "WORLD BOARD \u00b7 +" + config.dailyChallengeBonusCoins + " AGS";
        drawText(canvas, dailyLine, btnPlayDaily.centerX(), btnPlayDaily.top + modeSubOffset, 25.0F * scale * fit,
                Color.rgb(233, 226, 255), Paint.Align.CENTER);
        RectF dailyPill = new RectF(btnPlayDaily.left + 34.0F * scale, btnPlayDaily.bottom - pillTopOffset,
                btnPlayDaily.right - 34.0F * scale, btnPlayDaily.bottom - bottomInset);
        drawGlossyPill(canvas, dailyPill, Color.rgb(49, 32, 130), Color.rgb(34, 21, 96), 22.0F * scale);
        drawOutlinedText(canvas, dailyCleared ? "REPLAY \u25b6" : "WIN +80 AGS", dailyPill.centerX(),
                dailyPill.centerY() + pillTextDrop, buttonTextSize, Color.WHITE, Paint.Align.CENTER);

        // Mission / reward strip
        float missionTop = btnPlayAdventure.bottom + sectionGap;
        btnHomeMissionStrip.set(margin, missionTop, viewW - margin, missionTop + missionHeight);
        // Read once per draw and used for the strip colour, label, pill and the DAILY tab badge,
        // so all of them agree.
        int unclaimed = retention.getUnclaimedBadgeCount();
        drawStyledCard(canvas, btnHomeMissionStrip,
                unclaimed > 0 ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248), 26.0F * scale, scale);
        String missionLabel = unclaimed > 0
                ? "\ud83c\udf81 " + unclaimed + " REWARD" + (unclaimed > 1 ? "S" : "") + " READY!"
                : "\ud83d\udd25 " + retention.getCurrentStreak() + "-DAY STREAK \u00b7 MISSIONS";
        drawOutlinedText(canvas, missionLabel, btnHomeMissionStrip.left + 30.0F * scale,
                btnHomeMissionStrip.top + 62.0F * scale * fit, 33.0F * scale * fit,
                unclaimed > 0 ? Color.rgb(253, 224, 71) : Color.WHITE, Paint.Align.LEFT);
        drawText(canvas, "Earn up to +250 AGS daily from lines & combos", btnHomeMissionStrip.left + 30.0F * scale,
                btnHomeMissionStrip.top + 110.0F * scale * fit, flashTextSize, Color.rgb(196, 210, 232),
                Paint.Align.LEFT);
        RectF missionPill = new RectF(btnHomeMissionStrip.right - 196.0F * scale, btnHomeMissionStrip.centerY() - 36.0F * scale * fit,
                btnHomeMissionStrip.right - 22.0F * scale, btnHomeMissionStrip.centerY() + 36.0F * scale * fit);
        drawGlossyPill(canvas, missionPill, unclaimed > 0 ? Color.rgb(16, 185, 129) : Color.rgb(14, 165, 233),
                unclaimed > 0 ? Color.rgb(5, 150, 105) : Color.rgb(3, 105, 161), 22.0F * scale);
        drawOutlinedText(canvas, unclaimed > 0 ? "CLAIM!" : "OPEN", missionPill.centerX(),
                missionPill.centerY() + 11.0F * scale * fit, 30.0F * scale * fit, Color.WHITE, Paint.Align.CENTER);

        // Bottom navigation tabs
        float tabWidth = (viewW - doubleMargin - 36.0F * scale) / 4.0F;
        String[] tabIcons = {"\ud83c\udfa8", "\ud83d\uded2", "\ud83c\udf81", "\u2601"};
        String[] tabLabels = {"THEMES", "STORE", "DAILY", "CLOUD"};
        int[] tabColors = {Color.rgb(56, 189, 248), Color.rgb(250, 204, 21), Color.rgb(52, 211, 153),
                Color.rgb(168, 85, 247)};
        for (int tab = 0; tab < 4; tab++) {
            float tabLeft = tab * (tabWidth + 12.0F * scale) + margin;
            navTabs[tab].set(tabLeft, navTop, tabLeft + tabWidth, navTop + navHeight);
            drawStyledCard(canvas, navTabs[tab], tabColors[tab], 24.0F * scale, scale);
            drawText(canvas, tabIcons[tab], navTabs[tab].centerX(), navTabs[tab].top + 0.45F * navHeight,
                    46.0F * scale * topScale, Color.WHITE, Paint.Align.CENTER);
            drawOutlinedText(canvas, tabLabels[tab], navTabs[tab].centerX(), navTabs[tab].bottom - 20.0F * scale * topScale,
                    31.0F * scale * topScale, Color.WHITE, Paint.Align.CENTER);
            // unclaimed reward count badge on the DAILY tab
            if (tab == 2 && unclaimed > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(244, 63, 94));
                canvas.drawCircle(navTabs[tab].right - 22.0F * scale, navTabs[tab].top + 22.0F * scale, 22.0F * scale, paint);
                drawOutlinedText(canvas, String.valueOf(unclaimed), navTabs[tab].right - 22.0F * scale,
                        navTabs[tab].top + 31.0F * scale, 25.0F * scale, Color.WHITE, Paint.Align.CENTER);
            }
        }
    }

    /*
     * Draws one frame of the in-game screen of a block-placement puzzle played on an 8×8 grid.
     * drawPlay lays the screen out from the view size, then draws it in order: the top HUD buttons,
     * the ad banner, the score or goal header, the board, the drag preview, the three-slot tray, the
     * booster row, the dragged piece, particles and floating texts, and then at most one modal
     * overlay. Board geometry and every button and tray rectangle are rebuilt on each call and kept in
     * fields, so their latest positions outlast the draw call. The animation fields (shake, flash,
     * combo pulse, particle life) are only read here and scale alpha, size or offset.
     *
     * Canvas renderer for the Brikko game, driven by Choreographer frame callbacks.
     */

    /**
     * Draws the play screen. u is the layout unit that multiplies every size, and theme supplies
     * the colours. The layout is built bottom-up: banner, then boosters, then tray, and the board
     * takes whatever height is left.
     */
    private void drawPlay(Canvas canvas, ThemePalette theme, float u) {
        // The save is paired with the restore near the end, so the shake translation never reaches
        // the overlays drawn after it.
        canvas.save();
        if (shakeTimer > 0f) {
            float amp = shakeStrength * u;
            // Each axis gets a uniform offset in [-amp, amp], drawn fresh on every frame.
            canvas.translate((float) ((Math.random() - 0.5d) * 2d * amp), (float) ((Math.random() - 0.5d) * 2d * amp));
        }

        // Shrinks HUD sizes on short views and never enlarges them. For example, viewH 1470 gives
        // 0.75, and any height of 1960 or more gives 1.
        float boosterScale = Math.min(1f, viewH / 1960f);

        // Top HUD buttons: home, restart, pause and the coin wallet.
        float margin = 36f * u;
        float topBarH = 50f * u * boosterScale;
        // The bar starts one bar-height below the top edge, so the top gap grows with
        // boosterScale.
        float topBarY = topBarH;
        float squareW = 112f * u * boosterScale;
        float squareH = 104f * u * boosterScale;

        btnGameHome.set(margin, topBarY, margin + squareW, topBarY + squareH);
        drawStyledCard(canvas, btnGameHome, Color.rgb(120, 138, 164), 26f * u * boosterScale, u);
        drawOutlinedText(canvas, "⌂", btnGameHome.centerX(), btnGameHome.centerY() + 19f * u * boosterScale, 56f * u * boosterScale, Color.WHITE, Paint.Align.CENTER);

        btnGameRestart.set(btnGameHome.right + 18f * u, topBarY, btnGameHome.right + 18f * u + squareW, topBarY + squareH);
        drawStyledCard(canvas, btnGameRestart, Color.rgb(120, 138, 164), 26f * u * boosterScale, u);
        drawOutlinedText(canvas, "↻", btnGameRestart.centerX(), btnGameRestart.centerY() + 19f * u * boosterScale, 56f * u * boosterScale, Color.WHITE, Paint.Align.CENTER);

        btnGamePause.set(viewW - margin - squareW, topBarY, viewW - margin, topBarY + squareH);
        drawStyledCard(canvas, btnGamePause, Color.rgb(120, 138, 164), 26f * u * boosterScale, u);
        String pauseLabel = paused ? "▶" : "❚❚";
        drawOutlinedText(canvas, pauseLabel, btnGamePause.centerX(), btnGamePause.centerY() + 16f * u * boosterScale, 44f * u * boosterScale, Color.WHITE, Paint.Align.CENTER);

        // The wallet card is a fixed 314u wide and sits 18u to the left of the pause button.
        btnGameCoins.set(btnGamePause.left - 18f * u - 314f * u, topBarY, btnGamePause.left - 18f * u, topBarY + squareH);
        drawStyledCard(canvas, btnGameCoins, Color.rgb(250, 204, 21), 48f * u * boosterScale, u);
        CoinArtRenderer.drawAgsCoin(canvas, btnGameCoins.left + 46f * u, btnGameCoins.centerY(), 28f * u * boosterScale);
        drawOutlinedText(canvas, walletAgs + " AGS", btnGameCoins.centerX() + 18f * u, btnGameCoins.centerY() + 13f * u * boosterScale, 35f * u * boosterScale, Color.rgb(254, 240, 138), Paint.Align.CENTER);

        // Bottom ad banner, hidden once ads are removed.
        float bannerH = monetization.areAdsRemoved() ? 0f : 122f * u * boosterScale;
        // With ads removed bannerH is 0, so bannerY becomes the 20u·scale bottom margin and the
        // booster row drops down to fill the space.
        float bannerY = viewH - 20f * u * boosterScale - bannerH;
        if (!monetization.areAdsRemoved()) {
            btnGameAdBanner.set(margin, bannerY, viewW - margin, bannerY + bannerH);
            drawStyledCard(canvas, btnGameAdBanner, Color.rgb(51, 65, 85), 22f * u * boosterScale, u);
            RectF adBadge = new RectF(btnGameAdBanner.left + 20f * u, btnGameAdBanner.centerY() - 21f * u * boosterScale,
                    btnGameAdBanner.left + 98f * u, btnGameAdBanner.centerY() + 21f * u * boosterScale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(245, 158, 11));
            canvas.drawRoundRect(adBadge, 10f * u, 10f * u, paint);
            drawText(canvas, "AD", adBadge.centerX(), adBadge.centerY() + 9f * u * boosterScale, 25f * u * boosterScale, Color.rgb(15, 23, 42), Paint.Align.CENTER);
            drawText(canvas, "Go 100% Ad-Free + 300 AGS", adBadge.right + 20f * u, btnGameAdBanner.centerY() + 10f * u * boosterScale, 30f * u * boosterScale, Color.rgb(226, 232, 240), Paint.Align.LEFT);
            drawOutlinedText(canvas, "VIP ▸", btnGameAdBanner.right - 74f * u, btnGameAdBanner.centerY() + 11f * u * boosterScale, 31f * u * boosterScale, Color.rgb(250, 204, 21), Paint.Align.CENTER);
        } else {
            // Emptied so the banner rectangle has no area when no banner is drawn.
            btnGameAdBanner.setEmpty();
        }

        // Booster row sits above the banner.
        float bottomBtnH = 152f * u * boosterScale;
        // The gap above the banner is 22u·scale, or 16u·scale when there is no banner.
        float bottomBtnY = bannerY - bottomBtnH - (monetization.areAdsRemoved() ? 16f * u * boosterScale : 22f * u * boosterScale);
        float boosterTop = bottomBtnY;

        // Tray height gets room above the booster buttons.
        float trayH = 258f * u * boosterScale;
        float trayGap = 22f * u * boosterScale;
        // The tray bottom sits trayGap above the booster row, and the tray top is trayH higher.
        float trayBottom = boosterTop - trayGap;
        float trayTop = trayBottom - trayH;

        // Grid lives in the middle: high header above, tray below.
        float boardAreaTop = topBarY + 104f * u * boosterScale + 158f * u * boosterScale;
        // A 24u·scale gap is kept between the board and the tray.
        float boardBottom = trayTop - 24f * u * boosterScale;
        // Floored at 340u, so on very short views the board can reach below boardBottom into the
        // tray area.
        float availableBoardH = Math.max(340f * u, boardBottom - boardAreaTop);
        // The board is square and limited by the width minus 56u. For example, viewW 1080 with u 1
        // caps it at 1024.
        boardSize = Math.min(viewW - 56f * u, availableBoardH);
        boardLeft = (viewW - boardSize) * 0.5f;
        // Puts 45% of the spare height above the board, so it sits slightly above the centre of
        // its area.
        boardTop = boardAreaTop + Math.max(0f, (availableBoardH - boardSize) * 0.45f);
        cellSize = boardSize / 8f;

        float headerY = topBarY + squareH + 58f * u * boosterScale;
        // Mode 0 shows the best classic score and the big score. Every other mode shows a goal
        // title and gem progress.
        if (engine.mode == 0) {
            drawOutlinedText(canvas, "👑 BEST " + bestClassicScore, viewW * 0.5f, headerY - 12f * u * boosterScale, 36f * u * boosterScale, Color.rgb(253, 224, 71), Paint.Align.CENTER);
            drawOutlinedText(canvas, String.valueOf(displayScore), viewW * 0.5f, headerY + 76f * u * boosterScale, 102f * u * boosterScale, Color.WHITE, Paint.Align.CENTER);
        } else {
            int goalHeaderColor = Color.rgb(253, 224, 71);
            String goalTitle;
            if (engine.mode == 2) {
                goalTitle = "DAILY PUZZLE · COLLECT GEMS";
            } else if (engine.currentStageDef != null && engine.currentStageDef.isInfinite) {
                goalTitle = "STAGE " + engine.adventureStage + " ∞ · " + engine.currentStageDef.title.toUpperCase(Locale.US);
                goalHeaderColor = Color.rgb(216, 180, 254);
            } else {
                // If there is no stage definition, the title falls back to COLLECT GEMS.
                String stageName = engine.currentStageDef != null ? engine.currentStageDef.title.toUpperCase(Locale.US) : "COLLECT GEMS";
                goalTitle = "STAGE " + engine.adventureStage + " · " + stageName;
            }
            drawOutlinedText(canvas, goalTitle, viewW * 0.5f, headerY - 10f * u * boosterScale, 33f * u * boosterScale, goalHeaderColor, Paint.Align.CENTER);
            drawOutlinedText(canvas, "◆ " + engine.gemsCollected + " / " + engine.gemsTarget + "   ·   " + displayScore,
                    viewW * 0.5f, headerY + 64f * u * boosterScale, 58f * u * boosterScale, Color.WHITE, Paint.Align.CENTER);
        }

        // Combo/booster message sits above the board but below HUD.
        if (engine.combo >= 2) {
            // Oscillates the text size between 0.92 and 1.08 times its base. The combo label takes
            // priority over the booster hints.
            float pulse = 1f + (float) Math.sin(totalTime * 10f) * 0.08f;
            drawOutlinedText(canvas, "🔥 COMBO ×" + engine.combo + "!", viewW * 0.5f, boardTop - 22f * u, 38f * u * pulse, Color.rgb(251, 146, 60), Paint.Align.CENTER);
        } else if (activeBoosterMode == 1) {
            drawOutlinedText(canvas, "💣 TAP ANY CELL FOR 3×3 BOMB BLAST", viewW * 0.5f, boardTop - 22f * u, 32f * u, Color.rgb(248, 113, 113), Paint.Align.CENTER);
        } else if (activeBoosterMode == 2) {
            drawOutlinedText(canvas, "⚡ TAP ANY CELL TO ZAP ROW + COLUMN", viewW * 0.5f, boardTop - 22f * u, 32f * u, Color.rgb(56, 189, 248), Paint.Align.CENTER);
        }

        // Rimmed board panel; the rim turns gold while a booster is armed.
        tmpRect.set(boardLeft - 14f * u, boardTop - 14f * u,
                boardLeft + boardSize + 14f * u, boardTop + boardSize + 14f * u);
        // The rim extends 14u beyond the board on each side.
        drawPill(canvas, tmpRect, theme.boardBg, activeBoosterMode != 0 ? Color.rgb(251, 191, 36) : theme.cellStroke, 4.5f * u);

        // Cells: beveled blocks when occupied, rounded fills when empty; lines about to clear are highlighted.
        float pad = cellSize * 0.062f;
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                float left = boardLeft + c * cellSize;
                float top = boardTop + r * cellSize;
                tmpRect.set(left + pad, top + pad, left + cellSize - pad, top + cellSize - pad);
                // 0 marks an empty cell. Other values pick the block colour.
                int v = engine.board[r][c];
                // A whole row or column is highlighted whenever its preview flag is set, not just
                // the cells the piece covers.
                boolean incoming = snapValid && (previewRows[r] || previewCols[c]);
                if (v == 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(incoming ? Color.argb(125, 250, 204, 21) : theme.cellEmpty);
                    canvas.drawRoundRect(tmpRect, 0.16f * cellSize, 0.16f * cellSize, paint);
                } else {
                    // v = 1 maps to blocks[0]. With a six-entry palette, v = 7 wraps back to
                    // blocks[0].
                    int color = theme.blocks[(v - 1) % theme.blocks.length];
                    // The gold highlight replaces the block colour but keeps the special marker.
                    if (incoming) color = Color.rgb(250, 204, 21);
                    drawBeveledBlock(canvas, tmpRect, color, engine.special[r][c], 0.18f * cellSize);
                }
            }
        }

        // Live snap preview + a dense white outline so the placement reads clearly.
        if (dragTrayIdx >= 0 && snapValid && engine.tray[dragTrayIdx] != null) {
            BrikkoEngine.Piece drag = engine.tray[dragTrayIdx];
            int color = theme.blocks[(drag.colorIdx - 1) % theme.blocks.length];
            for (int[] cell : drag.cells) {
                int rr = snapRow + cell[0];
                int cc = snapCol + cell[1];
                float left = boardLeft + cc * cellSize;
                float top = boardTop + rr * cellSize;
                tmpRect.set(left + pad, top + pad, left + cellSize - pad, top + cellSize - pad);
                paint.setStyle(Paint.Style.FILL);
                // The piece colour at alpha 115 lets the cells underneath show through.
                paint.setColor(Color.argb(115, Color.red(color), Color.green(color), Color.blue(color)));
                canvas.drawRoundRect(tmpRect, 0.18f * cellSize, 0.18f * cellSize, paint);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(3.2f * u);
                strokePaint.setColor(Color.argb(230, 255, 255, 255));
                canvas.drawRoundRect(tmpRect, 0.18f * cellSize, 0.18f * cellSize, strokePaint);
            }
        }

        if (boardFlashAlpha > 0f) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb((int) (boardFlashAlpha * 145f), 255, 255, 255));
            // The flash covers the board square itself, not the rim.
            canvas.drawRoundRect(new RectF(boardLeft, boardTop, boardLeft + boardSize, boardTop + boardSize), 20f * u, 20f * u, paint);
        }

        // Bottom tray: three slot cards, each with its piece centered; pieces that fit nowhere are dimmed.
        float trayPad = 36f * u;
        // Slot width is the view width minus 36u padding on each side, split in three.
        float slotW = (viewW - trayPad * 2f) / 3f;
        for (int i = 0; i < 3; i++) {
            float slotLeft = trayPad + slotW * i;
            traySlots[i].set(slotLeft + 7f * u, trayTop, slotLeft + slotW - 7f * u, trayTop + trayH);
            drawStyledCard(canvas, traySlots[i], Color.argb(115, 148, 163, 184), 24f * u, u);
            BrikkoEngine.Piece p = engine.tray[i];
            // Used or empty slots show only the card. The dragged piece is skipped because its
            // ghost is drawn later.
            if (p == null || p.used || i == dragTrayIdx) continue;
            // A piece that fits nowhere on the board is drawn at alpha 115 as a hint.
            boolean canFit = engine.canPlaceAnywhere(p);
            // Math.max(1, …) guards against a zero row or column count.
            float maxCellW = (traySlots[i].width() - 34f * u) / Math.max(1, p.cols);
            float maxCellH = (trayH - 44f * u) / Math.max(1, p.rows);
            // The preview cell is at most 56% of a board cell and shrinks to fit the slot. For
            // example, cellSize 128 caps it at 71.68.
            float drawCell = Math.min(cellSize * 0.56f, Math.min(maxCellW, maxCellH));
            float drawW = p.cols * drawCell;
            float drawH = p.rows * drawCell;
            int color = theme.blocks[(p.colorIdx - 1) % theme.blocks.length];
            if (!canFit) color = Color.argb(115, Color.red(color), Color.green(color), Color.blue(color));
            drawPieceShape(canvas, p, traySlots[i].centerX() - drawW * 0.5f, traySlots[i].centerY() - drawH * 0.5f, drawCell, color);
        }

        // Full-width booster tabs with 3D layered styling and per-booster accents.
        float btnGap = 14f * u;
        // Three equal buttons share the width left after the two margins and two 14u gaps.
        float btnW = (viewW - margin * 2f - btnGap * 2f) / 3f;
        float btnH = bottomBtnH;
        btnBoostBomb.set(margin, bottomBtnY, margin + btnW, bottomBtnY + btnH);
        btnBoostReroll.set(margin + btnW + btnGap, bottomBtnY, margin + btnW * 2f + btnGap, bottomBtnY + btnH);
        // The zap button's right edge is pinned to viewW - margin, so rounding never shifts it.
        btnBoostZap.set(margin + (btnW + btnGap) * 2f, bottomBtnY, viewW - margin, bottomBtnY + btnH);
        drawBooster3D(canvas, btnBoostBomb, "💣 BOMB", monetization.getBombCost() + " AGS", activeBoosterMode == 1, Color.rgb(239, 68, 68), Color.rgb(185, 28, 28), Color.rgb(127, 29, 29), u);
        // Reroll is never drawn as active, because only bomb and zap have armed modes.
        drawBooster3D(canvas, btnBoostReroll, "↻ REROLL", monetization.getRerollCost() + " AGS", false, Color.rgb(14, 165, 233), Color.rgb(3, 105, 161), Color.rgb(12, 74, 110), u);
        drawBooster3D(canvas, btnBoostZap, "⚡ ZAP", monetization.getZapCost() + " AGS", activeBoosterMode == 2, Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), Color.rgb(120, 53, 15), u);

        // Lifted drag ghost follows pointer and is drawn above the HUD panels.
        if (dragTrayIdx >= 0 && engine.tray[dragTrayIdx] != null) {
            BrikkoEngine.Piece ghost = engine.tray[dragTrayIdx];
            float gx = dragScreenX;
            // Centred two board cells above the pointer at full board cell size, so the finger
            // does not hide it.
            float gy = dragScreenY - cellSize * 2f;
            int color = theme.blocks[(ghost.colorIdx - 1) % theme.blocks.length];
            drawPieceShape(canvas, ghost, gx - ghost.cols * cellSize * 0.5f, gy - ghost.rows * cellSize * 0.5f, cellSize, color);
        }

        // Particles.
        paint.setStyle(Paint.Style.FILL);
        for (Particle p : particles) {
            // Alpha is clamped to 0..255, so a negative life or a life above maxLife cannot
            // overflow the colour channel.
            int a = (int) Math.max(0, Math.min(255, (p.life / p.maxLife) * 255f));
            paint.setColor(Color.argb(a, Color.red(p.color), Color.green(p.color), Color.blue(p.color)));
            canvas.drawRoundRect(new RectF(p.x - p.size * 0.5f, p.y - p.size * 0.5f, p.x + p.size * 0.5f, p.y + p.size * 0.5f), p.size * 0.25f, p.size * 0.25f, paint);
        }
        for (FloatText ft : floatTexts) {
            int a = (int) Math.max(0, Math.min(255, (ft.life / ft.maxLife) * 255f));
            drawOutlinedText(canvas, ft.text, ft.x, ft.y, ft.scale * (48f * u), Color.argb(a, Color.red(ft.color), Color.green(ft.color), Color.blue(ft.color)), Paint.Align.CENTER);
        }
        // Resets paint alpha after the faded fills.
        paint.setAlpha(255);
        canvas.restore();

        // Only one overlay is drawn. Pause takes precedence over stage won, which takes precedence
        // over game over.
        if (paused) drawPauseOverlay(canvas, u);
        else if (engine.stageWon) drawVictoryOverlay(canvas, u);
        else if (engine.gameOver) drawGameOverOverlay(canvas, u);
    }

    /*
     * Paints two menu screens of the game onto a Canvas: a store with a starter bundle, a no-ads pass,
     * four coin packs, a rewarded-ad button and a back button, and a daily screen with a seven-day
     * streak card, two claim buttons, three mission cards and an optional ad banner. Every size is a
     * design value multiplied by the scale s and placed against viewW and viewH, so both must hold the
     * surface size before drawing. Button rectangles are kept in fields and rewritten on every draw,
     * so after a call they hold the positions last painted. The two shared Paint objects are restyled
     * by each step, which is why each step sets style and color before it draws.
     */

    /**
     * Lays the store out top to bottom with a running y, advancing by each section height plus its
     * gap. With s = 1 and viewH = 2400 the pack block gets 2400 − 120 − 800 = 1480, packH clamps
     * to 370, contentH is 1540 and y starts at (2400 − 1540) / 2 = 430.
     */
    private void drawShop(Canvas c, ThemePalette th, float s) {
        c.drawColor(Color.rgb(8, 13, 28));

        float M = 42.0f * s;

        float titleH = 128.0f * s;
        float featuredH = 132.0f * s;
        float secondaryH = 124.0f * s;

        // Height left over for the two rows of coin packs
        float blockH = viewH - 120.0f * s - (featuredH * 2.0f + titleH + secondaryH + secondaryH + 160.0f * s);
        float packGap = 28.0f * s;
        // Each pack row gets half of what is left after the row gap, held between 290s and 370s;
        // at viewH = 1600 and s = 1 this is (680 − 28) × 0.5 = 326, and on shorter screens the
        // 290s floor lets the content run past the bottom.
        float packH = Math.max(290.0f * s, Math.min(370.0f * s, (blockH - packGap) * 0.5f));

        float gapSmall = 24.0f * s;
        float gapStarter = 20.0f * s;
        float gapLarge = 34.0f * s;
        float gapReward = 32.0f * s;
        float gapBack = 22.0f * s;
        // Must add up the same heights and gaps the y increments below use; if one changes without
        // the other, the vertical centering drifts.
        float contentH =
                titleH + gapSmall + featuredH + gapStarter + featuredH + gapLarge +
                        (packH * 2.0f + packGap) + gapReward +
                        secondaryH + gapBack + secondaryH;

        // Two columns sharing the width inside both margins with a 26s gutter; viewW = 1080 and s
        // = 1 give (1080 − 84 − 26) / 2 = 485.
        float packW = (viewW - M * 2.0f - 26.0f * s) * 0.5f;

        // Center the whole store content vertically
        float y = Math.max(60.0f * s, (viewH - contentH) * 0.5f);

        drawOutlinedText(c, "AGS BRIKKO STORE", viewW * 0.5f, y + 46.0f * s, 58.0f * s, Color.rgb(250, 204, 21), Paint.Align.CENTER);

        // Both balances are read fresh on every frame, so the header follows changes without any
        // extra invalidation here.
        drawOutlinedText(
                c,
                "WALLET: " + walletAgs + " AGS   ·   CLOUD AGS: " + api.getCloudCoins(),
                viewW * 0.5f,
                y + 100.0f * s,
                32.0f * s,
                Color.WHITE,
                Paint.Align.CENTER
        );
        // Skips the title block and the small gap so the starter button begins below the wallet
        // line.
        y += titleH + gapSmall;

        // Featured buttons span the full width between the margins.
        btnShopStarter.set(M, y, viewW - M, y + featuredH);

        // A purchased starter bundle switches all three shades to slate grey, marking the button
        // as spent.
        draw3DGameButton(
                c,
                btnShopStarter,
                monetization.isStarterPurchased() ? Color.rgb(51, 65, 85) : Color.rgb(245, 158, 11),
                monetization.isStarterPurchased() ? Color.rgb(30, 41, 59) : Color.rgb(180, 83, 9),
                monetization.isStarterPurchased() ? Color.rgb(15, 23, 42) : Color.rgb(120, 53, 15),
                26.0f * s,
                s
        );

        String starterLabel = monetization.isStarterPurchased()
                ? "STARTER BUNDLE · CLAIMED ✓"
                : "STARTER BUNDLE: +" + MonetizationManager.STARTER_BUNDLE.agsAmount +
                " AGS (" + MonetizationManager.STARTER_BUNDLE.priceLabel + ")";

        // The text baseline sits 13s below the button center, which roughly centers capital
        // letters vertically.
        drawOutlinedText(c, starterLabel, btnShopStarter.centerX(), btnShopStarter.centerY() + 13.0f * s, 36.0f * s, Color.WHITE, Paint.Align.CENTER);

        y += featuredH + gapStarter;

        btnShopNoAds.set(M, y, viewW - M, y + featuredH);

        // Read once and reused for the three colors and the label so that they cannot disagree
        // within one frame.
        boolean adsRemoved = monetization.areAdsRemoved();

        draw3DGameButton(
                c,
                btnShopNoAds,
                adsRemoved ? Color.rgb(16, 185, 129) : Color.rgb(139, 92, 246),
                adsRemoved ? Color.rgb(5, 150, 105) : Color.rgb(88, 28, 135),
                adsRemoved ? Color.rgb(4, 102, 74) : Color.rgb(59, 7, 100),
                26.0f * s,
                s
        );

        drawOutlinedText(
                c,
                adsRemoved
                        ? "VIP NO-ADS PASS · ACTIVE FOREVER ✓"
                        : "VIP NO-ADS FOREVER (" + monetization.getRemoveAdsCoinsCost() + " AGS)",
                btnShopNoAds.centerX(),
                btnShopNoAds.centerY() + 13.0f * s,
                36.0f * s,
                Color.WHITE,
                Paint.Align.CENTER
        );

        y += featuredH + gapLarge;

        // Index i maps to a 2×2 grid: col = i % 2, row = i / 2, so i = 3 lands at x = M + packW +
        // 26s, y + packH + packGap. Requires at least four entries in COIN_PACKS.
        for (int i = 0; i < 4; i++) {
            int col = i % 2;
            int row = i / 2;
            float px = M + col * (packW + 26.0f * s);
            float py = y + row * (packH + packGap);

            shopPackBtns[i].set(px, py, px + packW, py + packH);

            MonetizationManager.CoinPack p = MonetizationManager.COIN_PACKS[i];
            // Pack 2 gets yellow, pack 3 purple, and packs 0 and 1 blue; the badge fill below uses
            // matching shades.
            int accent =
                    i == 2 ? Color.rgb(250, 204, 21) :
                            i == 3 ? Color.rgb(192, 132, 252) :
                                    Color.rgb(56, 189, 248);

            drawStyledCard(c, shopPackBtns[i], accent, 28.0f * s, s);

            // A badge appears only for packs with a non-empty badge string; its rectangle starts
            // 22s above the card so it straddles the top edge.
            if (p.badge != null && !p.badge.isEmpty()) {
                RectF badge = new RectF(px + packW * 0.14f, py - 22.0f * s, px + packW * 0.86f, py + 26.0f * s);

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(i == 2 ? Color.rgb(250, 204, 21) : i == 3 ? Color.rgb(168, 85, 247) : Color.rgb(14, 165, 233));
                c.drawRoundRect(badge, 20.0f * s, 20.0f * s, paint);

                drawOutlinedText(c, p.badge, badge.centerX(), badge.centerY() + 10.0f * s, 26.0f * s, Color.WHITE, Paint.Align.CENTER);
            }

            drawOutlinedText(c, p.title, shopPackBtns[i].centerX(), py + 68.0f * s, 33.0f * s, Color.WHITE, Paint.Align.CENTER);

            // Art size is capped at 88s or a quarter of the pack height, whichever is smaller;
            // packH = 370 gives min(88, 92.5) = 88.
            CoinArtRenderer.drawPackArt(c, shopPackBtns[i].centerX(), py + packH * 0.49f, Math.min(88.0f * s, packH * 0.25f), i);

            drawOutlinedText(c, "+" + p.agsAmount + " AGS", shopPackBtns[i].centerX(), py + packH - 76.0f * s, 40.0f * s, Color.rgb(250, 204, 21), Paint.Align.CENTER);

            drawOutlinedText(c, "BUY " + p.priceLabel, shopPackBtns[i].centerX(), py + packH - 26.0f * s, 33.0f * s, Color.rgb(74, 222, 128), Paint.Align.CENTER);
        }

        // Moves past both pack rows and the single gap between them.
        y += packH * 2.0f + packGap + gapReward;

        btnShopRewardAd.set(M, y, viewW - M, y + secondaryH);

        draw3DGameButton(c, btnShopRewardAd, Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), Color.rgb(4, 102, 74), 24.0f * s, s);

        // Reward amount and remaining daily count are queried each frame, so the label shows the
        // current allowance.
        String rewardLabel =
                "FREE +" + monetization.getRewardedAdCoins() +
                        " AGS (WATCH AD · " + monetization.getRemainingRewardedToday() + " LEFT)";

        drawOutlinedText(c, rewardLabel, btnShopRewardAd.centerX(), btnShopRewardAd.centerY() + 12.0f * s, 33.0f * s, Color.WHITE, Paint.Align.CENTER);

        y += secondaryH + gapBack;

        // Last row; its bottom lands at the starting y plus contentH, which is what the centering
        // above relies on.
        btnShopBack.set(M, y, viewW - M, y + secondaryH);

        draw3DGameButton(c, btnShopBack, Color.rgb(71, 85, 105), Color.rgb(41, 53, 72), Color.rgb(23, 31, 46), 24.0f * s, s);

        drawOutlinedText(c, "BACK TO HOME", btnShopBack.centerX(), btnShopBack.centerY() + 12.0f * s, 36.0f * s, Color.WHITE, Paint.Align.CENTER);
    }

    /**
     * Lays out the daily screen below the header at 186s; vertical sizes are multiplied by
     * contentScale, while horizontal offsets and stroke widths use s alone. With s = 1 and viewH =
     * 1600 and ads shown, the space is 1228, contentScale is 1228 / 1260 ≈ 0.975 and cardH ≈ 444;
     * the scale never exceeds 1, so tall screens leave spare room at the bottom.
     */
    private void drawDaily(Canvas c, ThemePalette th, float s) {
        drawSubHeader(c, "DAILY STREAK & MISSIONS", s);

        float M = 42.0f * s;
        // Keeps 186s clear when the banner is drawn, which covers its span from viewH − 164s to
        // viewH − 28s.
        float reservedBottom = monetization.areAdsRemoved() ? 32.0f * s : 186.0f * s;
        float cardTop = 186.0f * s;
        float cardBottom = viewH - reservedBottom;
        // Shrink the whole screen when the space below the header is too short
        float contentScale = Math.min(1.0f, (cardBottom - cardTop) / (1260.0f * s));
        float designCardH = 456.0f * s;
        float cardH = designCardH * contentScale;

        RectF card = new RectF(M, cardTop, viewW - M, cardTop + cardH);

        boolean rewardReady = retention.isDailyRewardAvailable();
        int accent = rewardReady
                ? Color.rgb(250, 204, 21)
                : Color.rgb(56, 189, 248);

        drawStyledCard(c, card, accent, 28.0f * s * contentScale, s);

        drawOutlinedText(
                c,
                "🔥 " + retention.getCurrentStreak() +
                        "-DAY STREAK   ·   BEST " + retention.getBestStreak(),
                card.centerX(),
                cardTop + 60.0f * s * contentScale,
                38.0f * s * contentScale,
                Color.rgb(253, 224, 71),
                Paint.Align.CENTER
        );

        float dayGap = 8.0f * s;
        // Seven cells with 8s gaps starting 24s in: 24 + 7·dayW + 48 reaches card.right − 24s, so
        // both side margins match. A 996-wide card gives dayW ≈ 128.6.
        float dayW =
                (card.width() - 48.0f * s - 48.0f * s) / 7.0f;

        int nextDay =
                retention.getNextStreakDayIndex();

        // Requires STREAK_REWARDS to hold at least seven entries, one per cell.
        for (int i = 0; i < 7; i++) {
            float dayX = card.left + 24.0f * s + i * (dayW + dayGap);

            RectF cell = new RectF(
                    dayX,
                    cardTop + 96.0f * s * contentScale,
                    dayX + dayW,
                    cardTop + 268.0f * s * contentScale
            );

            // When the reward is claimable, the nextDay cell is highlighted and earlier days count
            // as done; once claimed, days through nextDay are done. With nextDay = 2: ready shows
            // D1–D2 done and D3 next, otherwise D1–D3 done.
            boolean isNext = rewardReady && i == nextDay;
            boolean isDone = rewardReady ? i < nextDay : i <= nextDay;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(
                    isNext
                            ? Color.rgb(245, 158, 11)
                            : isDone
                            ? Color.rgb(16, 185, 129)
                            : Color.rgb(30, 41, 68)
            );

            c.drawRoundRect(cell, 16.0f * s * contentScale, 16.0f * s * contentScale, paint);

            // Only the highlighted cell gets the light outline; its width follows s but not
            // contentScale.
            if (isNext) {
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(3.5f * s);
                strokePaint.setColor(Color.rgb(254, 240, 138));
                c.drawRoundRect(cell, 16.0f * s * contentScale, 16.0f * s * contentScale, strokePaint);
            }

            drawOutlinedText(
                    c,
                    "D" + (i + 1),
                    cell.centerX(),
                    cell.top + 50.0f * s * contentScale,
                    28.0f * s * contentScale,
                    Color.WHITE,
                    Paint.Align.CENTER
            );

            drawOutlinedText(
                    c,
                    "+" + RetentionEngine.STREAK_REWARDS[i],
                    cell.centerX(),
                    cell.top + 108.0f * s * contentScale,
                    28.0f * s * contentScale,
                    Color.rgb(254, 240, 138),
                    Paint.Align.CENTER
            );

            drawText(
                    c,
                    "AGS",
                    cell.centerX(),
                    cell.top + 146.0f * s * contentScale,
                    23.0f * s * contentScale,
                    Color.argb(230, 255, 255, 255),
                    Paint.Align.CENTER
            );
        }

        // The two claim buttons split the card at its center with a 14s gap on each side and 28s
        // insets from the card edges.
        btnDaily1x.set(
                card.left + 28.0f * s,
                cardTop + 300.0f * s * contentScale,
                card.centerX() - 14.0f * s,
                cardTop + 424.0f * s * contentScale
        );

        btnDaily2x.set(
                card.centerX() + 14.0f * s,
                cardTop + 300.0f * s * contentScale,
                card.right - 28.0f * s,
                cardTop + 424.0f * s * contentScale
        );

        draw3DGameButton(
                c,
                btnDaily1x,
                rewardReady
                        ? Color.rgb(14, 165, 233)
                        : Color.rgb(51, 65, 85),
                rewardReady
                        ? Color.rgb(2, 132, 199)
                        : Color.rgb(30, 41, 59),
                Color.rgb(15, 23, 42),
                22.0f * s * contentScale,
                s
        );

        // Both buttons show the claimed state together, since both depend only on rewardReady.
        drawOutlinedText(
                c,
                rewardReady
                        ? "CLAIM +" + retention.getDailyRewardCoins() + " AGS"
                        : "CLAIMED ✓",
                btnDaily1x.centerX(),
                btnDaily1x.centerY() + 11.0f * s * contentScale,
                32.0f * s * contentScale,
                Color.WHITE,
                Paint.Align.CENTER
        );

        draw3DGameButton(
                c,
                btnDaily2x,
                rewardReady
                        ? Color.rgb(16, 185, 129)
                        : Color.rgb(51, 65, 85),
                rewardReady
                        ? Color.rgb(5, 150, 105)
                        : Color.rgb(30, 41, 59),
                Color.rgb(15, 23, 42),
                22.0f * s * contentScale,
                s
        );

        // The doubled figure is computed here only for the label; the amount actually granted is
        // decided elsewhere.
        drawOutlinedText(
                c,
                rewardReady
                        ? "▶ 2× (+" + (retention.getDailyRewardCoins() * 2) + " AGS)"
                        : "CLAIMED ✓",
                btnDaily2x.centerX(),
                btnDaily2x.centerY() + 11.0f * s * contentScale,
                32.0f * s * contentScale,
                Color.WHITE,
                Paint.Align.CENTER
        );

        // Mission heading sits 46s (scaled) under the streak card. At full scale the card,
        // heading, three 200s cards and their gaps take about 1198s of the 1260s design height.
        float missionTop = cardTop + cardH + 46.0f * s * contentScale;

        drawOutlinedText(
                c,
                "TODAY'S PUZZLE MISSIONS",
                M + 6.0f * s,
                missionTop,
                37.0f * s * contentScale,
                Color.rgb(125, 211, 252),
                Paint.Align.LEFT
        );

        float qTop =
                missionTop + 30.0f * s * contentScale;

        // Every mission card has the same scaled height; qTop advances by that height plus 22s per
        // card.
        float qH =
                200.0f * s * contentScale;

        for (int i = 0; i < 3; i++) {
            dailyQuestBtns[i].set(
                    M,
                    qTop,
                    viewW - M,
                    qTop + qH
            );

            boolean ready =
                    retention.isQuestReady(i);

            boolean claimed =
                    retention.isQuestClaimed(i);

            int p =
                    retention.getQuestProgress(i);

            int tr =
                    RetentionEngine.QUEST_TARGETS[i];

            // Progress is clamped to 1 and the target is raised to at least 1 to avoid dividing by
            // zero: p = 5, tr = 10 gives 0.5; p = 12, tr = 10 gives 1; tr = 0 gives p.
            float ratio =
                    Math.min(1.0f, p / (float) Math.max(1, tr));

            // Color priority is claimed, then ready, then in progress, and the pill below uses the
            // same order.
            drawStyledCard(
                    c,
                    dailyQuestBtns[i],
                    claimed
                            ? Color.rgb(16, 185, 129)
                            : ready
                            ? Color.rgb(250, 204, 21)
                            : Color.rgb(56, 189, 248),
                    24.0f * s * contentScale,
                    s
            );

            drawOutlinedText(
                    c,
                    RetentionEngine.QUEST_TITLES[i],
                    dailyQuestBtns[i].left + 32.0f * s,
                    qTop + 64.0f * s * contentScale,
                    34.0f * s * contentScale,
                    Color.WHITE,
                    Paint.Align.LEFT
            );

            drawText(
                    c,
                    p +
                            " / " +
                            tr +
                            "  ·  Reward: +" +
                            RetentionEngine.QUEST_REWARDS[i] +
                            " AGS",
                    dailyQuestBtns[i].left + 32.0f * s,
                    qTop + 108.0f * s * contentScale,
                    27.0f * s * contentScale,
                    Color.rgb(196, 210, 232),
                    Paint.Align.LEFT
            );

            // The bar stops 266s from the right edge so that it clears the claim pill, which
            // starts at right − 240s.
            RectF prog =
                    new RectF(
                            dailyQuestBtns[i].left + 32.0f * s,
                            qTop + 134.0f * s * contentScale,
                            dailyQuestBtns[i].right - 266.0f * s,
                            qTop + 164.0f * s * contentScale
                    );

            paint.setStyle(Paint.Style.FILL);

            paint.setColor(Color.rgb(30, 41, 68));

            c.drawRoundRect(prog, 14.0f * s * contentScale, 14.0f * s * contentScale, paint);

            paint.setColor(
                    claimed || ready
                            ? Color.rgb(52, 211, 153)
                            : Color.rgb(56, 189, 248)
            );

            // Fill width is track width times ratio, so a ratio of 0 draws a zero-width shape.
            c.drawRoundRect(
                    new RectF(
                            prog.left,
                            prog.top,
                            prog.left + prog.width() * ratio,
                            prog.bottom
                    ),
                    14.0f * s * contentScale,
                    14.0f * s * contentScale,
                    paint
            );

            // The pill is 2·M·contentScale tall (84s at full scale), centered on the card's
            // midline.
            RectF cb =
                    new RectF(
                            dailyQuestBtns[i].right - 240.0f * s,
                            dailyQuestBtns[i].centerY() - M * contentScale,
                            dailyQuestBtns[i].right - 26.0f * s,
                            dailyQuestBtns[i].centerY() + M * contentScale
                    );

            drawGlossyPill(
                    c,
                    cb,
                    claimed
                            ? Color.rgb(51, 65, 85)
                            : ready
                            ? Color.rgb(16, 185, 129)
                            : Color.rgb(37, 99, 235),
                    claimed
                            ? Color.rgb(30, 41, 59)
                            : ready
                            ? Color.rgb(5, 150, 105)
                            : Color.rgb(29, 78, 216),
                    20.0f * s * contentScale
            );

            drawOutlinedText(
                    c,
                    claimed
                            ? "DONE ✓"
                            : ready
                            ? "CLAIM!"
                            : "+" + RetentionEngine.QUEST_REWARDS[i] + " AGS",
                    cb.centerX(),
                    cb.centerY() + 11.0f * s * contentScale,
                    29.0f * s * contentScale,
                    Color.WHITE,
                    Paint.Align.CENTER
            );

            qTop += qH + 22.0f * s * contentScale;
        }

        // The banner is drawn last so that it paints over any mission card that reaches into the
        // bottom band.
        drawSubScreenAdBanner(c, M, s);
    }

    /**
     * Bottom strip offering the no-ads pass; M is the side margin shared with the calling screen.
     * Removed ads clear the stored bounds and skip drawing entirely.
     */
    private void drawSubScreenAdBanner(Canvas c, float M, float s) {
        if (monetization.areAdsRemoved()) {
            btnSubAdBanner.setEmpty();
            return;
        }

        float h = 136.0f * s;
        // The banner sits 28s above the bottom edge, 136s tall.
        float bannerTop = viewH - 28.0f * s - h;

        btnSubAdBanner.set(
                M,
                bannerTop,
                viewW - M,
                bannerTop + h
        );

        drawStyledCard(
                c,
                btnSubAdBanner,
                Color.rgb(71, 85, 105),
                24.0f * s,
                s
        );

        // A 76s by 44s "AD" tag centered vertically near the banner's left edge.
        RectF adBadge = new RectF(
                btnSubAdBanner.left + 22.0f * s,
                btnSubAdBanner.centerY() - 22.0f * s,
                btnSubAdBanner.left + 98.0f * s,
                btnSubAdBanner.centerY() + 22.0f * s
        );

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(245, 158, 11));
        c.drawRoundRect(adBadge, 10.0f * s, 10.0f * s, paint);

        drawText(c, "AD", adBadge.centerX(), adBadge.centerY() + 9.0f * s, 24.0f * s, Color.rgb(15,23,42), Paint.Align.CENTER);

        // Headline and subline start 20s right of the tag; the text is not clipped, so long
        // strings can run under the VIP pill.
        drawOutlinedText(
                c,
                "Remove Ads Forever + 300 AGS",
                adBadge.right + 20.0f * s,
                btnSubAdBanner.centerY() - 6.0f * s,
                30.0f * s,
                Color.WHITE,
                Paint.Align.LEFT
        );

        drawText(
                c,
                "Sponsored · Tap to unlock VIP No-Ads",
                adBadge.right + 20.0f * s,
                btnSubAdBanner.centerY() + 30.0f * s,
                24.0f * s,
                Color.rgb(160, 178, 206),
                Paint.Align.LEFT
        );

        // A 146s-wide pill anchored 20s inside the right edge.
        RectF vip = new RectF(
                btnSubAdBanner.right - 166.0f * s,
                btnSubAdBanner.centerY() - 32.0f * s,
                btnSubAdBanner.right - 20.0f * s,
                btnSubAdBanner.centerY() + 32.0f * s
        );

        drawGlossyPill(c, vip, Color.rgb(139, 92, 246), Color.rgb(88, 28, 135), 20.0f * s);

        drawOutlinedText(c, "VIP ▸", vip.centerX(), vip.centerY() + 10.0f * s, 28.0f * s, Color.WHITE, Paint.Align.CENTER);
    }

    /*
     * Draws two sub-screens of the game view onto a Canvas: a board-theme shop and a leaderboard with
     * period tabs, a champion card, the player's own card and a Top 10 list. Both draw methods take a
     * scale factor s and rebuild every tappable rectangle field on each call. The rectangles therefore
     * hold the bounds from the latest frame drawn. All lb-prefixed fields are read-only here and drive
     * which texts, colours and buttons appear.
     *
     * Receives Choreographer frame callbacks, and keeps button rectangles as final fields that each
     * draw call resets in place rather than reallocating.
     */

    /**
     * Places the shared BACK button at a fixed 58*s from the top, with the title slightly right of
     * centre and the wallet balance right-aligned.
     */
    private void drawSubHeader(Canvas cv, String title, float s) {
        float top = 58f * s;
        btnBack.set(38f*s, top, 200f*s, top + 86f*s);
        drawStyledCard(cv, btnBack, Color.rgb(100,116,139), 22f*s, s);
        drawOutlinedText(cv, "\u2190 BACK", btnBack.centerX(), btnBack.centerY() + 11f*s, 30f*s, Color.WHITE, Paint.Align.CENTER);
        drawOutlinedText(cv, title, viewW * 0.54f, top + 56f*s, 42f*s, Color.WHITE, Paint.Align.CENTER);
        drawOutlinedText(cv, walletAgs + " AGS", viewW - 40f*s, top + 54f*s, 31f*s, Color.rgb(253,224,71), Paint.Align.RIGHT);
    }

    private void drawThemes(Canvas cv, ThemePalette palette, float s) {
        drawSubHeader(cv, "BOARD THEMES", s);
        float x = 42f*s;
        float y = 186f*s;
        // Reserves 192*s for the banner while ads show and only 38*s once removed, so the cards
        // can grow into the freed space.
        float bannerReserve = monetization.areAdsRemoved() ? 38f*s : 192f*s;
        // Floors the usable height at 700*s so very short views still get cards, even if they then
        // run past the banner.
        float availableH = Math.max(700f*s, viewH - y - bannerReserve);
        float gap = Math.min(24f*s, availableH * 0.018f);
        // Splits the space into five cards with four gaps and caps each card at 285*s. With s=1
        // and viewH=1400 with ads, availableH is 1022, gap is min(24, 18.4) = 18.4 and cardH is
        // (1022-73.6)/5 ≈ 189.7.
        float cardH = Math.min(285f*s, (availableH - 4f*gap) / 5f);
        // Shrinks card contents to match card height against a 245*s design height, never
        // enlarging. For the 189.7 card above, cardS ≈ 0.774.
        float cardS = Math.min(1f, cardH / (245f*s));
        for (int i = 0; i < THEMES.length; i++) {
            ThemePalette th = THEMES[i]; boolean equipped = selectedTheme == i;
            themeCards[i].set(x, y, viewW - x, y + cardH);
            // The equipped theme gets a thicker green border in place of its accent colour.
            drawPill(cv, themeCards[i], th.boardBg, equipped ? Color.rgb(52,211,153) : th.accent, equipped ? 5f*s : 3f*s);
            drawOutlinedText(cv, th.name, themeCards[i].left + 36f*s, y + 62f*s*cardS, 39f*s*cardS, Color.WHITE, Paint.Align.LEFT);
            drawText(cv, th.subtitle, themeCards[i].left + 36f*s, y + 106f*s*cardS, 27f*s*cardS, Color.argb(230,235,240,255), Paint.Align.LEFT);
            float block = 50f*s*cardS, bx = themeCards[i].left + 36f*s, by = y + cardH - block - 24f*s*cardS;
            // Draws a preview row of six blocks spaced 64*s*cardS apart, matching the six colours
            // each palette holds.
            for (int b = 0; b < 6; b++) drawBeveledBlock(cv, new RectF(bx+b*64f*s*cardS,by,bx+b*64f*s*cardS+block,by+block), th.blocks[b], 0, 10f*s*cardS);
            // Equipped takes precedence over unlocked, and unlocked over the price.
            String status = equipped ? "EQUIPPED \u2713" : unlockedThemes[i] ? "EQUIP" : th.cost + " AGS";
            drawOutlinedText(cv, status, themeCards[i].right - 34f*s, y + 82f*s*cardS, 33f*s*cardS,
                    equipped ? Color.rgb(52,211,153) : unlockedThemes[i] ? Color.rgb(56,189,248) : Color.rgb(253,224,71), Paint.Align.RIGHT);
            y += cardH + gap;
        }
        drawSubScreenAdBanner(cv, x, s);
    }

    private void drawLeaderboard(Canvas cv, ThemePalette th, float s) {
        // Shrink the layout on shorter screens so the whole leaderboard stays visible.
        float layoutS = Math.min(1f, viewH / 1960f);

        float x = 38f*s, y = 52f*s*layoutS, btnH = 92f*s*layoutS;
        btnBack.set(x, y, x + 184f*s, y + btnH);
        drawStyledCard(cv, btnBack, Color.rgb(120,138,164), 24f*s*layoutS, s);
        drawOutlinedText(cv, "\u2190 BACK", btnBack.centerX(), btnBack.centerY() + 11f*s*layoutS, 32f*s*layoutS, Color.WHITE, Paint.Align.CENTER);
        drawOutlinedText(cv, "CHAMPIONS & TOP 10", viewW * 0.5f, y + btnH*0.63f, 38f*s*layoutS, Color.WHITE, Paint.Align.CENTER);
        btnLbRefresh.set(viewW - x - 184f*s, y, viewW - x, y + btnH);
        drawGlossyPill(cv, btnLbRefresh, lbLoading ? Color.rgb(51,65,85) : Color.rgb(14,165,233), lbLoading ? Color.rgb(30,41,59) : Color.rgb(3,105,161), 24f*s*layoutS);
        drawOutlinedText(cv, lbLoading ? "..." : "\u21bb SYNC", btnLbRefresh.centerX(), btnLbRefresh.centerY() + 11f*s*layoutS, 31f*s*layoutS, Color.WHITE, Paint.Align.CENTER);

        float tabY = y + btnH + 16f*s*layoutS;
        float tabH = 78f*s*layoutS;
        // Two 14*s gaps between three tabs account for the 28*s subtracted. With viewW=1080 and
        // s=1 each tab is (1080-76-28)/3 ≈ 325.3 wide.
        float tabW = (viewW - x*2f - 28f*s) / 3f;
        String[] periods = {"DAILY", "MONTHLY", "YEARLY"};
        String[] labels = {"TODAY", "MONTH", "YEAR"};
        for (int i = 0; i < 3; i++) {
            float tx = x + i*(tabW + 14f*s); btnLbTabs[i].set(tx, tabY, tx + tabW, tabY + tabH);
            boolean active = periods[i].equals(lbPeriod);
            if (active) drawGlossyPill(cv, btnLbTabs[i], Color.rgb(245,158,11), Color.rgb(180,83,9), 22f*s*layoutS);
            else drawStyledCard(cv, btnLbTabs[i], Color.rgb(71,85,105), 22f*s*layoutS, s);
            drawOutlinedText(cv, labels[i], btnLbTabs[i].centerX(), btnLbTabs[i].centerY() + 11f*s*layoutS, 31f*s*layoutS, active ? Color.WHITE : Color.rgb(186,200,224), Paint.Align.CENTER);
        }

        float cardY = tabY + tabH + 18f*s*layoutS; float champH = 210f*s*layoutS;
        RectF champ = new RectF(x, cardY, viewW - x, cardY + champH);
        drawStyledCard(cv, champ, Color.rgb(250,204,21), 28f*s*layoutS, s);
        drawKingCrown(cv, champ.left + 78f*s, champ.top + 76f*s*layoutS, 40f*s*layoutS);
        String title = "DAILY".equals(lbPeriod) ? "PLAYER OF THE DAY" : ("MONTHLY".equals(lbPeriod) ? "PLAYER OF THE MONTH" : "PLAYER OF THE YEAR");
        drawOutlinedText(cv, title, champ.left + 146f*s, champ.top + 52f*s*layoutS, 27f*s*layoutS, Color.rgb(253,224,71), Paint.Align.LEFT);
        drawOutlinedText(cv, lbChampName + "  \u00b7  " + lbChampScore + " pts", champ.left + 146f*s, champ.top + 102f*s*layoutS, 37f*s*layoutS, Color.WHITE, Paint.Align.LEFT);

        float msgLeft = champ.left + 24f*s; float msgTop = champ.bottom - 72f*s*layoutS;
        // Reserves room on the right of the message pill: 196*s for the EDIT button, 98*s for the
        // report flag, and only 24*s for a bot champion, which gets no button.
        float msgRightPad = lbChampCanEdit ? 196f*s : (lbChampIsBot ? 24f*s : 98f*s);
        RectF msgRect = new RectF(msgLeft, msgTop, champ.right - msgRightPad, champ.bottom - 18f*s*layoutS);
        drawPill(cv, msgRect, Color.rgb(26,36,68), Color.argb(95,250,204,21), 2f*s);
        drawText(cv, "\"" + truncate(lbChampMsg, 42) + "\"", msgRect.left + 22f*s, msgRect.centerY() + 9f*s*layoutS, 26f*s*layoutS, Color.rgb(254,249,195), Paint.Align.LEFT);
        if (lbChampCanEdit) {
            btnLbEditMsg.set(msgRect.right + 14f*s, msgRect.top, champ.right - 22f*s, msgRect.bottom);
            drawGlossyPill(cv, btnLbEditMsg, Color.rgb(16,185,129), Color.rgb(5,150,105), 18f*s);
            drawOutlinedText(cv, "\u270e EDIT", btnLbEditMsg.centerX(), btnLbEditMsg.centerY() + 9f*s*layoutS, 26f*s*layoutS, Color.WHITE, Paint.Align.CENTER);
            // Emptying the unused button each frame keeps a rectangle from an earlier frame from
            // lingering in the field.
            btnLbReportMsg.setEmpty();
        } else if (!lbChampIsBot) {
            btnLbEditMsg.setEmpty(); btnLbReportMsg.set(msgRect.right + 12f*s, msgRect.top, champ.right - 22f*s, msgRect.bottom);
            drawPill(cv, btnLbReportMsg, Color.rgb(56,24,34), Color.rgb(244,63,94), 2f*s);
            drawOutlinedText(cv, "\u2691", btnLbReportMsg.centerX(), btnLbReportMsg.centerY() + 10f*s*layoutS, 28f*s*layoutS, Color.rgb(253,164,175), Paint.Align.CENTER);
        } else {
            btnLbEditMsg.setEmpty(); btnLbReportMsg.setEmpty();
        }

        float myTop = champ.bottom + 16f*s*layoutS;
        RectF me = new RectF(x, myTop, viewW - x, myTop + 128f*s*layoutS);
        // When logged out the whole player card becomes the sign-in area; when logged in that area
        // is emptied.
        if (api.isLoggedIn()) {
            btnLbSignIn.setEmpty();
            drawStyledCard(cv, me, lbMyInTop10 ? Color.rgb(52,211,153) : Color.rgb(250,204,21), 24f*s*layoutS, s);
            drawOutlinedText(cv, "YOUR RANK:  #" + lbMyRank + "  \u00b7  " + truncate(api.getUsername(), 14), me.left + 30f*s, me.top + 52f*s*layoutS, 33f*s*layoutS, lbMyInTop10 ? Color.rgb(110,231,183) : Color.rgb(253,224,71), Paint.Align.LEFT);
            drawText(cv, lbMyInTop10 ? "You are in the Top 10 out of " + lbTotalPlayers + " players!" : "Need +" + lbPointsToTop10 + " pts to break into the Top 10!", me.left + 30f*s, me.bottom - 22f*s*layoutS, 25f*s*layoutS, Color.rgb(203,213,225), Paint.Align.LEFT);
            drawOutlinedText(cv, lbMyScore + " pts", me.right - 28f*s, me.centerY() + 11f*s*layoutS, 36f*s*layoutS, Color.WHITE, Paint.Align.RIGHT);
        } else {
            btnLbSignIn.set(me); drawStyledCard(cv, me, Color.rgb(56,189,248), 24f*s*layoutS, s);
            drawOutlinedText(cv, "SIGN IN TO SEE YOUR POSITION", me.left + 30f*s, me.top + 52f*s*layoutS, 31f*s*layoutS, Color.rgb(125,211,252), Paint.Align.LEFT);
            drawText(cv, "Connect Google or Email to join rankings & claim #1", me.left + 30f*s, me.bottom - 22f*s*layoutS, 24f*s*layoutS, Color.rgb(203,213,225), Paint.Align.LEFT);
            RectF signBtn = new RectF(me.right - 216f*s, me.centerY() - 34f*s*layoutS, me.right - 20f*s, me.centerY() + 34f*s*layoutS);
            drawGlossyPill(cv, signBtn, Color.rgb(37,99,235), Color.rgb(29,78,216), 20f*s); drawOutlinedText(cv, "SIGN IN \u25b8", signBtn.centerX(), signBtn.centerY() + 10f*s*layoutS, 29f*s*layoutS, Color.WHITE, Paint.Align.CENTER);
        }

        // Fit the Top 10 list between the player card and the ad banner.
        float adReserve = monetization.areAdsRemoved() ? 22f*s*layoutS : 178f*s*layoutS;
        float listY = me.bottom + 16f*s*layoutS;
        // The list fills what remains above the ad reserve after a further 46*s*layoutS margin
        // that leaves room for the sync caption. With viewH=1960, s=1 and ads shown, listH is
        // 1960-178-46-listY.
        float listH = viewH - adReserve - (38f*s*layoutS + 8f*s*layoutS) - listY;
        RectF board = new RectF(38f*s, listY, viewW - 38f*s, listY + listH);
        drawStyledCard(cv, board, Color.rgb(56,189,248), 26f*s*layoutS, s);
        // Draws at most ten rows. An empty list draws only the board card.
        int top = Math.min(10, lbTop10.size());
        float rowY = board.top + 14f*s*layoutS;
        // Divides the board into ten slots regardless of how many rows exist, with a floor of 26*s
        // per slot. A 900-high board at s=1 gives rowGap 87.2, rowH 80.2 and text size min(32,
        // 36.1) = 32.
        float rowGap = Math.max(260f*s, board.height() - 28f*s*layoutS) / 10f;
        float rowH = Math.max(36f*s, rowGap - 7f*s*layoutS);
        for (int i = 0; i < top; i++) {
            RankRow r = lbTop10.get(i); float ry = rowY + i*rowGap;
            RectF row = new RectF(board.left + 18f*s, ry, board.right - 18f*s, ry + rowH);
            // The current-user highlight applies only while logged in, even if a row carries
            // isCurrentUser.
            boolean meRow = api.isLoggedIn() && r.isCurrentUser;
            // Gold, silver and bronze-like colours go to the first three positions by list index,
            // not by r.rank; the rest share one colour.
            int rc = i == 0 ? Color.rgb(250,204,21) : i == 1 ? Color.rgb(203,213,225) : i == 2 ? Color.rgb(251,146,60) : Color.rgb(56,189,248);
            drawPill(cv, row, meRow ? Color.rgb(16,66,56) : Color.rgb(19,29,58), meRow ? Color.rgb(52,211,153) : Color.argb(95,Color.red(rc),Color.green(rc),Color.blue(rc)), (meRow?3f:1.8f)*s);
            float ts = Math.min(32f*s, rowH*0.45f);
            float baseline = row.centerY() + ts*0.35f;
            if (i == 0) {
                drawKingCrown(cv, row.left + 38f*s, row.centerY() + 1f*s, Math.min(18f*s, rowH*0.25f));
                // The first row shows a crown and a fixed "#1" label shifted right, while other
                // rows print their own rank value.
                drawOutlinedText(cv, "#1", row.left + 74f*s, baseline, ts, rc, Paint.Align.LEFT);
            } else drawOutlinedText(cv, "#"+r.rank, row.left + 30f*s, baseline, ts, rc, Paint.Align.LEFT);
            // Own name is cut to 14 characters to fit the " (YOU)" suffix, others to 16.
            drawOutlinedText(cv, meRow ? truncate(r.username, 14)+" (YOU)" : truncate(r.username,16), row.left + 148f*s, baseline, ts, meRow ? Color.rgb(110,231,183) : Color.WHITE, Paint.Align.LEFT);
            drawOutlinedText(cv, r.score+" pts", row.right - 26f*s, baseline, ts, i < 3 ? rc : Color.rgb(253,224,71), Paint.Align.RIGHT);
        }

        long syncAt = api.getSpotlightLastUpdatedMs(lbPeriod);
        String refreshText;
        // The elapsed time is shown only for data marked as coming from the server with a positive
        // sync timestamp; otherwise a generic hint is shown.
        if (lbFromServer && syncAt > 0L) {
            // Clamped at zero so a device clock behind the sync time never yields negative
            // minutes.
            long elapsedMs = Math.max(0L, System.currentTimeMillis() - syncAt);
            // Integer division truncates. 150000 ms gives 2 and "2m ago", and anything under 60000
            // ms reads "just now".
            long minutes = elapsedMs / 60000L;
            refreshText = "Synced " + (minutes == 0 ? "just now" : minutes + "m ago") + " \u00b7 Auto-syncs 4\u00d7/day \u00b7 Tap \u21bb SYNC anytime";
        } else {
            refreshText = "Auto-syncs 4\u00d7/day \u00b7 Tap \u21bb SYNC to refresh live rankings";
        }
        float refreshY = board.bottom + 30f*s*layoutS;
        drawText(cv, refreshText, viewW*0.5f, refreshY, 23f*s*layoutS, Color.rgb(148,163,184), Paint.Align.CENTER);
        drawSubScreenAdBanner(cv, x, s);
    }

    /*
     * Draws the settings screen and the pause overlay onto a Canvas, with sizes given in design units
     * multiplied by the scale s. Each draw method both paints its controls and repositions the shared
     * button rectangles, so anything that hit-tests those rectangles sees the bounds from the most
     * recent draw of that screen. The settings screen also computes its own shrink factor so that the
     * whole list fits above the reserved bottom area. Colours for the board and background come from
     * the immutable ThemePalette holder.
     *
     * Registered as a Choreographer frame callback, so drawing is paced by display frames rather than
     * by a separate timer.
     */

    /**
     * Rows are laid out downward from y0, each position derived from the one before, so inserting
     * a control means shifting every offset below it.
     */
    private void drawSettings(Canvas canvas, ThemePalette theme, float s) {
        drawSubHeader(canvas, "CLOUD & SETTINGS", s);
        float margin = 42f * s;
        // Reserves room for the ad banner at the bottom unless ads are removed: 186s when ads
        // show, 32s when they don't.
        float bottomGap = monetization.areAdsRemoved() ? 32 * s : 186 * s;
        // Design height of the whole list; the extra 110 units when logged in cover the sign-out
        // pill.
        float settingsH = (api.isLoggedIn() ? 1230f : 1120f) * s;
        float availableH = viewH - bottomGap;
        float availableTileH = availableH - 186f * s;
        // Shrinks vertical sizes so the list fits, capped at 1 so it never enlarges. For example,
        // with s = 1, viewH = 1400, ads shown and a guest user: availableH = 1214, availableTileH
        // = 1028, layoutScale = 1028 / 1120 ≈ 0.918.
        float layoutScale = Math.min(1f, availableTileH / settingsH);
        // Only heights, radii and text sizes take layoutScale; margins and the 12s centre gaps use
        // s alone, so the width of each row is unchanged.
        float rowH = 124f * s * layoutScale;
        float radius = 22f * s * layoutScale;

        // Settings list controls.
        float y0 = 186f * s;
        btnSetSfx.set(margin, y0, viewW * 0.5f - 12f * s, y0 + rowH);
        btnSetMusic.set(viewW * 0.5f + 12f * s, y0, viewW - margin, y0 + rowH);
        drawStyledCard(canvas, btnSetSfx, Color.rgb(56, 189, 248), radius, s);
        String sfxLabel = "SFX: " + (sound.isMuted() ? "OFF" : "ON");
        // The +12 baseline offset lowers the text so that it sits visually centred on the card.
        drawOutlinedText(canvas, sfxLabel, btnSetSfx.centerX(), btnSetSfx.centerY() + 12 * s * layoutScale, 34 * s * layoutScale, Color.WHITE, Paint.Align.CENTER);
        drawStyledCard(canvas, btnSetMusic, Color.rgb(56, 189, 248), radius, s);
        String mLabel = "MUSIC: " + (sound.isMusicMuted() ? "OFF" : "ON");
        drawOutlinedText(canvas, mLabel, btnSetMusic.centerX(), btnSetMusic.centerY() + 12 * s * layoutScale, 34 * s * layoutScale, Color.WHITE, Paint.Align.CENTER);

        // The corner radius doubles as the vertical gap between the two button rows.
        float y1 = y0 + rowH + radius;
        btnSetHaptics.set(margin, y1, viewW * 0.5f - 12f * s, y1 + rowH);
        btnSetPush.set(viewW * 0.5f + 12f * s, y1, viewW - margin, y1 + rowH);
        drawStyledCard(canvas, btnSetHaptics, Color.rgb(168, 85, 247), radius, s);
        String hLabel = "HAPTICS: " + (hapticsEnabled ? "ON" : "OFF");
        drawOutlinedText(canvas, hLabel, btnSetHaptics.centerX(), btnSetHaptics.centerY() + 12 * s * layoutScale, 32 * s * layoutScale, Color.WHITE, Paint.Align.CENTER);
        drawStyledCard(canvas, btnSetPush, Color.rgb(168, 85, 247), radius, s);
        // The notification label text comes from the retention engine instead of a local on/off
        // flag.
        String nLabel = retention.notifLabel();
        drawOutlinedText(canvas, nLabel, btnSetPush.centerX(), btnSetPush.centerY() + 11 * s * layoutScale, 28 * s * layoutScale, Color.WHITE, Paint.Align.CENTER);

        float y2 = y1 + rowH + 34f * s * layoutScale;
        // The card grows by 106 scaled units when logged in, enough to hold the sign-out pill that
        // starts at offset 752.
        float cardH = (api.isLoggedIn() ? 870f : 764f) * s * layoutScale;
        RectF cloudCard = new RectF(margin, y2, viewW - margin, y2 + cardH);
        drawStyledCard(canvas, cloudCard, Color.rgb(16, 185, 129), 28f * s * layoutScale, s);
        drawOutlinedText(canvas, "ANSO GAMES STUDIO CLOUD", cloudCard.centerX(), y2 + 68f * s * layoutScale, 40f * s * layoutScale, Color.rgb(52, 211, 153), Paint.Align.CENTER);
        String subtitle = api.isLoggedIn()
                ? "Signed in as @" + api.getUsername()
                : "Guest Mode · Sign in with Google or Email";
        drawText(canvas, subtitle, cloudCard.centerX(), y2 + 120f * s * layoutScale, 30f * s * layoutScale, Color.WHITE, Paint.Align.CENTER);
        drawText(canvas, "Unified Cloud Save & Cross-Game Wallet", cloudCard.centerX(), y2 + 162f * s * layoutScale, 26f * s * layoutScale, Color.rgb(160, 178, 206), Paint.Align.CENTER);

        // Buttons inside the card are inset horizontally by an unscaled 36s, while their vertical
        // offsets from y2 are scaled by layoutScale.
        btnSetAuth.set(cloudCard.left + 36f * s, y2 + 202f * s * layoutScale, cloudCard.right - 36f * s, y2 + 322f * s * layoutScale);
        draw3DGameButton(canvas, btnSetAuth, Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), 24f * s * layoutScale, s);
        String authLabel = api.isLoggedIn() ? "SWITCH / RECONNECT ACCOUNT" : "SIGN IN WITH GOOGLE OR EMAIL";
        drawOutlinedText(canvas, authLabel, btnSetAuth.centerX(), btnSetAuth.centerY() + 12 * s * layoutScale, 33 * s * layoutScale, Color.WHITE, Paint.Align.CENTER);

        btnSetSync.set(cloudCard.left + 36f * s, y2 + 346f * s * layoutScale, cloudCard.right - 36f * s, y2 + 460f * s * layoutScale);
        draw3DGameButton(canvas, btnSetSync, Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), Color.rgb(4, 102, 74), radius, s);
        drawOutlinedText(canvas, "☁  SYNC BRIKKO AGS CLOUD SAVE", btnSetSync.centerX(), btnSetSync.centerY() + 12 * s * layoutScale, 32 * s * layoutScale, Color.WHITE, Paint.Align.CENTER);

        btnSetInvite.set(cloudCard.left + 36f * s, y2 + 484f * s * layoutScale, cloudCard.right - 36f * s, y2 + 598f * s * layoutScale);
        draw3DGameButton(canvas, btnSetInvite, Color.rgb(245, 158, 11), Color.rgb(217, 119, 6), Color.rgb(146, 64, 14), radius, s);
        drawOutlinedText(canvas, "🎁 INVITE FRIENDS (+100 AGS)", btnSetInvite.centerX(), btnSetInvite.centerY() + 12 * s * layoutScale, 32 * s * layoutScale, Color.WHITE, Paint.Align.CENTER);

        btnSetGuide.set(cloudCard.left + 36f * s, y2 + 622f * s * layoutScale, cloudCard.right - 36f * s, y2 + 728f * s * layoutScale);
        draw3DGameButton(canvas, btnSetGuide, Color.rgb(71, 85, 105), Color.rgb(41, 53, 72), Color.rgb(23, 31, 46), radius, s);
        drawOutlinedText(canvas, "?  REPLAY ONBOARDING GUIDE", btnSetGuide.centerX(), btnSetGuide.centerY() + 12 * s * layoutScale, 31 * s * layoutScale, Color.WHITE, Paint.Align.CENTER);

        if (api.isLoggedIn()) {
            btnSetSignOut.set(cloudCard.left + 36f * s, y2 + 752f * s * layoutScale, cloudCard.right - 36f * s, y2 + 838f * s * layoutScale);
            drawPill(canvas, btnSetSignOut, Color.rgb(56, 24, 34), Color.rgb(244, 63, 94), 3f * s);
            drawOutlinedText(canvas, "SIGN OUT", btnSetSignOut.centerX(), btnSetSignOut.centerY() + 11 * s * layoutScale, 31 * s * layoutScale, Color.rgb(253, 164, 175), Paint.Align.CENTER);
        } else {
            // Clearing the rectangle makes a hit test on sign-out fail for guests; otherwise it
            // would keep the bounds from the last signed-in frame.
            btnSetSignOut.setEmpty();
        }
        // The banner is drawn last so it paints over anything that overlaps the bottom area.
        drawSubScreenAdBanner(canvas, margin, s);
    }

    private void drawPauseOverlay(Canvas canvas, float s) {
        paint.setStyle(Paint.Style.FILL);
        // An alpha of 208 out of 255 dims the frame already drawn underneath while leaving it
        // faintly visible.
        paint.setColor(Color.argb(208, 6, 10, 22));
        canvas.drawRect(0, 0, viewW, viewH, paint);

        // Despite its name, this value is the left and right inset, so the panel is viewW minus
        // 168s wide.
        float panelW = 84f * s;
        float panelH = 650f * s;
        // Centres the 650-unit panel vertically; if viewH is smaller than panelH, panelTop goes
        // negative and the panel extends past both edges.
        float panelTop = (viewH - panelH) * 0.5f;
        RectF panel = new RectF(panelW, panelTop, viewW - panelW, panelTop + panelH);
        drawStyledCard(canvas, panel, Color.rgb(56, 189, 248), 32f * s, s);
        drawOutlinedText(canvas, "GAME PAUSED", panel.centerX(), panel.top + 102f * s, 56f * s, Color.WHITE, Paint.Align.CENTER);

        // The three buttons are 130, 126 and 120 units tall with 30-unit gaps, ending at 598,
        // which leaves 52 units of padding inside the panel.
        btnModalPrimary.set(panel.left + 54f * s, panel.top + 162f * s, panel.right - 54f * s, panel.top + 292f * s);
        btnModalSecondary.set(panel.left + 54f * s, panel.top + 322f * s, panel.right - 54f * s, panel.top + 448f * s);
        btnModalTertiary.set(panel.left + 54f * s, panel.top + 478f * s, panel.right - 54f * s, panel.top + 598f * s);

        draw3DGameButton(canvas, btnModalPrimary, Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), Color.rgb(4, 102, 74), 24f * s, s);
        drawOutlinedText(canvas, "▶  RESUME", btnModalPrimary.centerX(), btnModalPrimary.centerY() + 13 * s, 42f * s, Color.WHITE, Paint.Align.CENTER);
        draw3DGameButton(canvas, btnModalSecondary, Color.rgb(14, 165, 233), Color.rgb(3, 105, 161), Color.rgb(12, 74, 110), 24f * s, s);
        drawOutlinedText(canvas, "↻  RESTART", btnModalSecondary.centerX(), btnModalSecondary.centerY() + 13 * s, 40f * s, Color.WHITE, Paint.Align.CENTER);
        // Home is drawn as an outlined pill rather than a 3D button, which sets it apart from the
        // two play actions.
        drawPill(canvas, btnModalTertiary, Color.rgb(45, 26, 42), Color.rgb(244, 63, 94), 3f * s);
        drawOutlinedText(canvas, "HOME HUB", btnModalTertiary.centerX(), btnModalTertiary.centerY() + 13 * s, 38f * s, Color.rgb(253, 164, 175), Paint.Align.CENTER);
    }

    /*
     * Draws two screens of the Brikko game view onto a Canvas: the paged adventure stage browser and
     * the modal shown after a win. Both methods read progression fields and engine state, then lay out
     * and paint cards, text and 3D buttons through shared drawing helpers. While they draw, they also
     * write the screen positions of their buttons into the final RectF fields, so those rects always
     * hold the geometry of the most recently drawn frame. Every size is a design-unit number
     * multiplied by the scale factor s, so one layout fits any screen.
     */

// ─────────────────────────────────────────────────────────────────────────────
//  STAGE SELECTOR — 3 × 5 grid, 15 stages per page, stages above 30 are ∞
// ─────────────────────────────────────────────────────────────────────────────
    private void drawStages(Canvas c, ThemePalette t, float s) {
        // Uses pageStart = stageBrowserPage*15+1, so page 0 shows stages 1–15, page 1 shows 16–30,
        // and page 2 onward shows stages above 30.
        drawSubHeader(c, "ADVENTURE STAGES", s);
        float sidePad = 42 * s;
        // Reserves space at the bottom for the ad banner; a thin margin is kept when ads have been
        // removed.
        float adH = monetization.areAdsRemoved() ? 28*s : 186*s;
        float gridTop = 180*s, gap = 18*s;

        float heroH = 152 * s;
        // The available height is floored at 820*s, so uiScale never drops below about 0.52. For
        // example, with s=1, viewH=1400 and ads shown: contentH=1400-186-180=1034, giving
        // uiScale≈0.654. A taller screen caps uiScale at 1.
        float contentH = Math.max(820*s, viewH - adH - gridTop);
        float uiScale = Math.min(1f, contentH / (1580*s));
        int pageStart = stageBrowserPage * 15 + 1;
        int pageEnd   = pageStart + 14;
        // A page is treated as infinite from its first stage, and infinite play counts as unlocked
        // once adventureStage passes 30.
        boolean isInfPage = pageStart > 30;
        boolean infUnlocked = adventureStage > 30;

        RectF hero = new RectF(sidePad, gridTop, viewW - sidePad, gridTop + heroH * uiScale);
        int heroColor = isInfPage ? Color.rgb(192,132,252) : Color.rgb(250,204,21);
        drawStyledCard(c, hero, heroColor, 26*s*uiScale, s);
        drawOutlinedText(c, isInfPage ? "∞  INFINITE PROCEDURAL MODE · " + pageStart + "–" + pageEnd :
                "HANDCRAFTED CAMPAIGN · STAGES " + pageStart + "–" + pageEnd,
                hero.centerX(), hero.top + 56*s*uiScale, 31*s*uiScale,
                isInfPage ? Color.rgb(233,213,255) : Color.rgb(253,224,71), Paint.Align.CENTER);
        // Outside infinite mode the star total is shown against 90, which is 30 handcrafted stages
        // at up to 3 stars each.
        drawText(c, infUnlocked ? "★ " + getTotalStars() + " STARS  ·  UNLOCKED STAGE " + adventureStage + " (∞ ACTIVE!)" :
                "★ " + getTotalStars() + " / 90 STARS  ·  CLEAR STAGE 30 FOR ∞ INFINITE",
                hero.centerX(), hero.top + 108*s*uiScale, 25*s*uiScale, Color.rgb(203,213,225), Paint.Align.CENTER);

        float gridY = hero.bottom + 24*s*uiScale;
        float tileGap = gap * uiScale;
        // Tile width is scaled only by s and not by uiScale, so short screens shrink tiles
        // vertically while the three columns still fill the width.
        float tileW = (viewW - sidePad*2 - gap*2) / 3f;
        float tileH = 170*s*uiScale;

        // Fills a 3×5 grid row by row. For example, i=7 gives col 1 and row 2, which is stage
        // pageStart+7.
        for (int i = 0; i < 15; i++) {
            int col = i % 3, row = i / 3;
            int stageNum = pageStart + i;
            float tx = sidePad + col * (tileW + gap);
            float ty = gridY + row * (tileH + tileGap);
            stageTileRects[i].set(tx, ty, tx + tileW, ty + tileH);

            // A stage is playable when it is at or below adventureStage, and the stage equal to it
            // is the newest one, tagged "NEW".
            boolean unlocked = stageNum <= adventureStage;
            boolean isCurrent = stageNum == adventureStage;
            boolean isSelected = stageNum == selectedAdventureStage;
            boolean isInf = stageNum > 30;
            int stars = getStageStars(stageNum);

            BrikkoEngine.StageDef def = BrikkoEngine.getStageDef(stageNum);
            // Top colour priority: selected first, then locked, then infinite, then current, and
            // otherwise cleared.
            int topColor = isSelected ? Color.rgb(56,189,248) :
                    (!unlocked ? Color.rgb(51,65,85) : (isInf ? Color.rgb(192,132,252) : (isCurrent ? Color.rgb(250,204,21) : Color.rgb(52,211,153))));
            drawStyledCard(c, stageTileRects[i], topColor, 22*s*uiScale, s);
            if (isSelected) {
                strokePaint.setStyle(Paint.Style.STROKE); strokePaint.setStrokeWidth(5*s); strokePaint.setColor(Color.rgb(125,211,252));
                c.drawRoundRect(stageTileRects[i], 22*s*uiScale, 22*s*uiScale, strokePaint);
            }
            // The ∞ badge takes priority over NEW, so a current stage above 30 shows only ∞.
            if (isInf) {
                drawOutlinedText(c, "∞", stageTileRects[i].right - 26*s, stageTileRects[i].top + 36*s*uiScale, 28*s*uiScale, unlocked?Color.rgb(216,180,254):Color.rgb(100,116,139), Paint.Align.CENTER);
            } else if (isCurrent) {
                drawOutlinedText(c, "NEW", stageTileRects[i].right - 40*s, stageTileRects[i].top + 32*s*uiScale, 20*s*uiScale, Color.rgb(253,224,71), Paint.Align.CENTER);
            }

            if (unlocked) {
                drawOutlinedText(c, String.valueOf(stageNum), stageTileRects[i].centerX(), stageTileRects[i].top + 66*s*uiScale, 46*s*uiScale, isSelected ? Color.rgb(125,211,252) : Color.WHITE, Paint.Align.CENTER);
                drawText(c, truncate(def.title, 13), stageTileRects[i].centerX(), stageTileRects[i].top + 106*s*uiScale, 21*s*uiScale, Color.rgb(186,204,230), Paint.Align.CENTER);
                // Builds three star glyphs, filled up to the stage's count. For example, 2 stars
                // gives "★ ★ ☆"; any count above 0 draws them in gold.
                drawOutlinedText(c, (stars >= 1 ? "★" : "☆") + " " + (stars >= 2 ? "★" : "☆") + " " + (stars >= 3 ? "★" : "☆"), stageTileRects[i].centerX(), stageTileRects[i].bottom - gap * uiScale, 28*s*uiScale, stars > 0 ? Color.rgb(250,204,21) : Color.rgb(100,116,139), Paint.Align.CENTER);
            } else {
                drawOutlinedText(c, String.valueOf(stageNum), stageTileRects[i].centerX(), stageTileRects[i].top + 68*s*uiScale, 42*s*uiScale, Color.rgb(100,116,139), Paint.Align.CENTER);
                drawText(c, "🔒 LOCKED", stageTileRects[i].centerX(), stageTileRects[i].bottom - 34*s*uiScale, 23*s*uiScale, Color.rgb(100,116,139), Paint.Align.CENTER);
            }
        }

        // Places the details card just below the fifth tile row, which is why the row count 5
        // appears here.
        float detailsY = gridY + (tileH + tileGap) * 5 + 8*s*uiScale;
        RectF details = new RectF(sidePad, detailsY, viewW - sidePad, detailsY + 128*s*uiScale);
        // The details card and the PLAY button describe the selected stage, not the page being
        // browsed.
        BrikkoEngine.StageDef selDef = BrikkoEngine.getStageDef(selectedAdventureStage);
        drawStyledCard(c, details, selDef.isInfinite ? Color.rgb(192,132,252) : Color.rgb(56,189,248), 22*s*uiScale, s);
        drawOutlinedText(c, selDef.isInfinite ? "STAGE " + selDef.stageNum + " ∞ · " + selDef.title.toUpperCase(Locale.US) : "STAGE " + selDef.stageNum + " · " + selDef.title.toUpperCase(Locale.US), details.centerX(), details.top + 52*s*uiScale, 32*s*uiScale, Color.WHITE, Paint.Align.CENTER);
        drawText(c, selDef.chapterName + "  ·  ◆ " + selDef.gemsTarget + " GEMS  ·  +" + selDef.rewardAgs + " AGS", details.centerX(), details.top + 98*s*uiScale, 25*s*uiScale, Color.rgb(253,224,71), Paint.Align.CENTER);

        float navGap = 20*s*uiScale;
        float navY = details.bottom + navGap;
        float navH = 100*s*uiScale;
        float navW = 248*s;
        // At least two pages are always counted; more are added as adventureStage grows. For
        // example, adventureStage=47 gives 47/15+1=4.
        int totalPages = Math.max(2, adventureStage / 15 + 1);

        btnStagePrev.set(sidePad, navY, sidePad + navW, navY + navH);
        btnStageNext.set(viewW - sidePad - navW, navY, viewW - sidePad, navY + navH);

        boolean hasPrev = stageBrowserPage > 0;
        // NEXT looks enabled while the page index is below totalPages; only the colours change
        // here, since this method does not handle taps.
        boolean hasNext = stageBrowserPage < totalPages;

        draw3DGameButton(c, btnStagePrev, hasPrev ? Color.rgb(71,85,105) : Color.rgb(30,41,59), hasPrev ? Color.rgb(41,53,72) : Color.rgb(19,27,46), Color.rgb(15,23,42), 20*s*uiScale, s);
        drawOutlinedText(c, "◀  PREV", btnStagePrev.centerX(), btnStagePrev.centerY() + 11*s*uiScale, 30*s*uiScale, hasPrev ? Color.WHITE : Color.rgb(100,116,139), Paint.Align.CENTER);

        // Handcrafted pages read "PAGE n / 2 + ∞" with a 1-based n; infinite pages show only their
        // number.
        drawOutlinedText(c, isInfPage ? "∞ PAGE " + (stageBrowserPage + 1) : "PAGE " + (stageBrowserPage + 1) + " / 2 + ∞", viewW * 0.5f, navY + navH * 0.62f, 30*s*uiScale, isInfPage ? Color.rgb(216,180,254) : Color.WHITE, Paint.Align.CENTER);

        draw3DGameButton(c, btnStageNext, hasNext ? Color.rgb(139,92,246) : Color.rgb(30,41,59), Color.rgb(hasNext ? 88 : 19, hasNext ? 28 : 27, hasNext ? 135 : 46), Color.rgb(15,23,42), 20*s*uiScale, s);
        // The label on page 1 warns that the next page moves into infinite stages.
        drawOutlinedText(c, stageBrowserPage == 1 ? "∞ NEXT ▶" : "NEXT  ▶", btnStageNext.centerX(), btnStageNext.centerY() + 11*s*uiScale, 30*s*uiScale, hasNext ? Color.WHITE : Color.rgb(100,116,139), Paint.Align.CENTER);

        float playY = navY + navH + navGap;
        // The PLAY button spans the full content width, and its colours switch to purple for
        // infinite stages.
        btnStagePlay.set(sidePad, playY, viewW - sidePad, playY + 126*s*uiScale);
        draw3DGameButton(c, btnStagePlay, selDef.isInfinite ? Color.rgb(168,85,247) : Color.rgb(16,185,129), selDef.isInfinite ? Color.rgb(107,33,168) : Color.rgb(5,150,105), selDef.isInfinite ? Color.rgb(76,29,149) : Color.rgb(4,102,74), 26*s*uiScale, s);
        drawOutlinedText(c, "▶  PLAY STAGE " + selDef.stageNum + (selDef.isInfinite ? " ∞" : ""), btnStagePlay.centerX(), btnStagePlay.centerY() + 14*s*uiScale, 42*s*uiScale, Color.WHITE, Paint.Align.CENTER);
        drawSubScreenAdBanner(c, sidePad, s);
    }

// ─────────────────────────────────────────────────────────────────────────────
//  MODAL VICTORY OVERLAY
// ─────────────────────────────────────────────────────────────────────────────
    private void drawVictoryOverlay(Canvas c, float s) {
        // Dims the whole screen first, so the panel and its buttons are drawn over a translucent
        // layer above the game.
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(210,6,12,26));
        c.drawRect(0,0,viewW,viewH,paint);

        // Mode 1 is stage play and mode 2 the daily puzzle; any other mode takes the non-stage
        // layout.
        boolean isStage = engine.mode == 1;
        // Winning stage 30 is the unlocking win, which gets a taller panel, a purple accent and an
        // extra banner.
        boolean isInfiniteVictory = isStage && engine.adventureStage == 30;
        // Heights are in design units and scaled by s before centring. For example, with s=1 and
        // viewH=1600, a normal stage win gives py=(1600-800)/2=400.
        float panelH = isStage ? (isInfiniteVictory ? 860 : 800) : 690; float py = (viewH-panelH*s)*.5f;
        RectF panel = new RectF(74*s, py, viewW-74*s, py+panelH*s);
        drawStyledCard(c,panel,isInfiniteVictory?Color.rgb(192,132,252):Color.rgb(250,204,21),32*s,s);

        drawOutlinedText(c,engine.mode==2?"DAILY PUZZLE CLEARED!":
                "STAGE " + engine.adventureStage + (engine.adventureStage>30?" ∞ CLEARED!":" CLEARED!"),panel.centerX(),py+96*s,46*s,Color.rgb(253,224,71),Paint.Align.CENTER);

        // Stage wins always show between 1 and 3 stars even if lastVictoryStars is out of range;
        // other modes always show 3.
        int stars = isStage ? Math.max(1, Math.min(3, lastVictoryStars)) : 3;
        drawOutlinedText(c,(stars>=1?"★":"☆")+"  "+(stars>=2?"★":"☆")+"  "+(stars<3?"☆":"★"),panel.centerX(),py+184*s,72*s,Color.rgb(250,204,21),Paint.Align.CENTER);

        if (isStage && engine.currentStageDef != null) {
            drawText(c, engine.currentStageDef.title.toUpperCase(Locale.US) + "  ·  +" + engine.currentStageDef.rewardAgs + " AGS",
                    panel.centerX(), py + 244*s, 30*s, Color.rgb(125,211,252), Paint.Align.CENTER);
        }
        drawText(c,"SCORE: "+engine.score+"   ·   MAX COMBO ×"+Math.max(1,engine.maxCombo),panel.centerX(),py+(isStage?290:278)*s,32*s,Color.WHITE,Paint.Align.CENTER);

        // The unlock banner pushes every button down by 80*s, so it sits between the score line
        // and the primary button.
        float btnY = py + (isStage?344:348)*s;
        if (isInfiniteVictory) {
            RectF infPill = new RectF(panel.left+54*s, btnY-12*s, panel.right-54*s, btnY+56*s);
            drawGlossyPill(c,infPill,Color.rgb(139,92,246),Color.rgb(88,28,135),22*s);
            drawOutlinedText(c,"∞  INFINITE MODE UNLOCKED!",infPill.centerX(),infPill.centerY()+11*s,30*s,Color.rgb(254,240,138),Paint.Align.CENTER);
            btnY += 80*s;
        }

        // The primary button advances to the next stage in stage mode, and its label gets ∞ once
        // that stage passes 30. In the daily puzzle it reads PLAY CLASSIC.
        btnModalPrimary.set(panel.left+54*s, btnY, panel.right-54*s, btnY+132*s);
        draw3DGameButton(c,btnModalPrimary,isInfiniteVictory?Color.rgb(168,85,247):Color.rgb(16,185,129),isInfiniteVictory?Color.rgb(107,33,168):Color.rgb(5,150,105),isInfiniteVictory?Color.rgb(76,29,149):Color.rgb(4,102,74),26*s,s);
        drawOutlinedText(c,engine.mode==2?"PLAY CLASSIC":"NEXT STAGE "+(engine.adventureStage+1)+(engine.adventureStage+1>30?" ∞ ▶":" ▶"),btnModalPrimary.centerX(),btnModalPrimary.centerY()+14*s,40*s,Color.WHITE,Paint.Align.CENTER);
        // The stage layout stacks three buttons: next stage, the stages map, and home.
        if (isStage) {
            btnModalSecondary.set(panel.left+54*s, btnModalPrimary.bottom+24*s, panel.right-54*s, btnModalPrimary.bottom+142*s);
            draw3DGameButton(c,btnModalSecondary,Color.rgb(14,165,233),Color.rgb(3,105,161),Color.rgb(12,74,110),24*s,s);
            drawOutlinedText(c,"STAGES MAP (30 + ∞)",btnModalSecondary.centerX(),btnModalSecondary.centerY()+13*s,36*s,Color.WHITE,Paint.Align.CENTER);
            btnModalTertiary.set(panel.left+54*s, btnModalSecondary.bottom+22*s, panel.right-54*s, btnModalSecondary.bottom+134*s);
            draw3DGameButton(c,btnModalTertiary,Color.rgb(71,85,105),Color.rgb(41,53,72),Color.rgb(23,31,46),24*s,s);
            drawOutlinedText(c,"HOME HUB",btnModalTertiary.centerX(),btnModalTertiary.centerY()+13*s,36*s,Color.WHITE,Paint.Align.CENTER);
        } else {
            // With no stages map, the secondary button becomes HOME HUB, and the tertiary rect is
            // emptied so it no longer covers any area.
            btnModalSecondary.set(panel.left+54*s, btnModalPrimary.bottom+28*s, panel.right-54*s, btnModalPrimary.bottom+148*s);
            btnModalTertiary.setEmpty();
            draw3DGameButton(c,btnModalSecondary,Color.rgb(71,85,105),Color.rgb(41,53,72),Color.rgb(23,31,46),24*s,s);
            drawOutlinedText(c,"HOME HUB",btnModalSecondary.centerX(),btnModalSecondary.centerY()+13*s,38*s,Color.WHITE,Paint.Align.CENTER);
        }
    }

    /*
     * Draws the game view's two modal overlays onto a Canvas: a game-over card with revive or restart
     * choices, and an ad card with a countdown and a remove-ads offer. Positions and text sizes are
     * base values multiplied by the scale s, and cards are centred using viewW and viewH. Each pass
     * reads score and revive state from engine and prices from monetization. Each pass also sets the
     * shared button RectF fields to the bounds just drawn, and empties the ones not shown, so the
     * fields always describe the current layout.
     */

    // Game over overlay with revive and restart options
    private void drawGameOverOverlay(Canvas canvas, float s) {
        paint.setStyle(Paint.Style.FILL);
        // Alpha 214 of 255 keeps the board faintly visible behind the card.
        paint.setColor(Color.argb(214, 8, 10, 22));
        canvas.drawRect(0, 0, viewW, viewH, paint);

        // The card is 200*s shorter once the revive is spent, because only two buttons remain; for
        // example, with s=1 and viewH=2000 it is 630 tall with its top at 685, or 830 tall with
        // its top at 585.
        float cardH = engine.reviveUsed ? 630*s : 830*s;
        float cy = (viewH - cardH) * 0.5f;
        RectF card = new RectF(70*s, cy, viewW - 70*s, cy + cardH);
        drawStyledCard(canvas, card, Color.rgb(244, 63, 94), 32*s, s);

        drawOutlinedText(canvas, "NO MOVES LEFT!", card.centerX(), cy + 98*s, 56*s, Color.rgb(251, 113, 133), Paint.Align.CENTER);
        drawOutlinedText(canvas, "SCORE: " + engine.score, card.centerX(), cy + 184*s, 64*s, Color.WHITE, Paint.Align.CENTER);

        drawText(canvas, "BEST: " + bestClassicScore + "   ·   LINES: " + engine.totalLinesCleared, card.centerX(), cy + 244*s, 34*s, Color.rgb(253, 224, 71), Paint.Align.CENTER);

        if (!engine.reviveUsed) {
            drawText(canvas, "Blast a 4×4 Center Zone & keep your score!", card.centerX(), cy + 302*s, 30*s, Color.rgb(186, 230, 253), Paint.Align.CENTER);
            // With the revive available, three buttons stack down the card: primary from 340 to
            // 474, secondary from 502 to 628 and tertiary from 656 to 774, all times s and
            // measured from the card top.
            float btnY = cy + 340*s;
            // Primary Revive Ad CTA
            btnModalPrimary.set(card.left + 48*s, btnY, card.right - 48*s, btnY + 134*s);
            // draw3DGameButton takes three shades of one colour, listed from lightest to darkest,
            // plus a corner radius.
            draw3DGameButton(canvas, btnModalPrimary, Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), Color.rgb(4, 102, 74), 26*s, s);
            drawOutlinedText(canvas, "▶  WATCH AD · FREE REVIVE", btnModalPrimary.centerX(), btnModalPrimary.centerY() + 13*s, 37*s, Color.WHITE, Paint.Align.CENTER);

            // AGS Revive alternative
            btnModalSecondary.set(card.left + 48*s, cy + 502*s, card.right - 48*s, cy + 628*s);
            draw3DGameButton(canvas, btnModalSecondary, Color.rgb(245, 158, 11), Color.rgb(217, 119, 6), Color.rgb(146, 64, 14), 26*s, s);
            drawOutlinedText(canvas, "★  REVIVE (" + monetization.getReviveCost() + " AGS)", btnModalSecondary.centerX(), btnModalSecondary.centerY() + 13*s, 37*s, Color.WHITE, Paint.Align.CENTER);

            // Quick Restart Option
            btnModalTertiary.set(card.left + 48*s, cy + 656*s, card.right - 48*s, cy + 774*s);
            draw3DGameButton(canvas, btnModalTertiary, Color.rgb(71, 85, 105), Color.rgb(41, 53, 72), Color.rgb(23, 31, 46), 24*s, s);
            drawOutlinedText(canvas, "PLAY AGAIN", btnModalTertiary.centerX(), btnModalTertiary.centerY() + 13*s, 37*s, Color.WHITE, Paint.Align.CENTER);
        } else {
            // With the revive spent, PLAY AGAIN moves into the primary slot and HOME HUB into the
            // secondary slot, so each button field's action depends on which branch drew it.
            float btnY = cy + 306*s;
            btnModalPrimary.set(card.left + 48*s, btnY, card.right - 48*s, cy + 444*s);
            draw3DGameButton(canvas, btnModalPrimary, Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), 26*s, s);
            drawOutlinedText(canvas, "PLAY AGAIN", btnModalPrimary.centerX(), btnModalPrimary.centerY() + 14*s, 42*s, Color.WHITE, Paint.Align.CENTER);

            btnModalSecondary.set(card.left + 48*s, cy + 474*s, card.right - 48*s, cy + 592*s);
            draw3DGameButton(canvas, btnModalSecondary, Color.rgb(71, 85, 105), Color.rgb(41, 53, 72), Color.rgb(23, 31, 46), 24*s, s);
            drawOutlinedText(canvas, "HOME HUB", btnModalSecondary.centerX(), btnModalSecondary.centerY() + 13*s, 38*s, Color.WHITE, Paint.Align.CENTER);
            // The tertiary rectangle is emptied so bounds from an earlier three-button layout do
            // not linger, since an empty RectF contains no point.
            btnModalTertiary.setEmpty();
        }
    }

    private void drawAdModal(Canvas canvas, ThemePalette palette, float s) {
        float cardH = 710*s;
        float cy = (viewH - cardH) * 0.5f;
        RectF card = new RectF(68*s, cy, viewW - 68*s, cy + cardH);
        drawStyledCard(canvas, card, Color.rgb(56, 189, 248), 32*s, s);

        drawOutlinedText(canvas, adMode == 6 ? "SPONSORED BREAK" : "REWARDED VIDEO", card.centerX(), cy + 104*s, 48*s, Color.rgb(56, 189, 248), Paint.Align.CENTER);
        drawText(canvas, adMode == 6 ? "Thanks for playing Brikko!" : "Unlocking your bonus AGS reward...", card.centerX(), cy + 188*s, 34*s, Color.WHITE, Paint.Align.CENTER);

        // Rounding up keeps the label from reading 0s while time remains; for example, 2.3 seconds
        // left shows "Reward ready in 3s...".
        drawOutlinedText(canvas, adCountdown > 0 ? "Reward ready in " + (int)Math.ceil(adCountdown) + "s..." : "READY TO CLAIM ✓", card.centerX(), cy + 288*s, 44*s, Color.rgb(253, 224, 71), Paint.Align.CENTER);

        // Continue button, enabled once the countdown has finished
        float btnY = cy + 372*s;
        btnAdContinue.set(card.left + 52*s, btnY, card.right - 52*s, btnY + 136*s);
        // The same readiness test picks both the button colours and the label, so a greyed button
        // always reads PLEASE WAIT.
        boolean rewardReady = adCountdown <= 0f;
        draw3DGameButton(canvas, btnAdContinue, rewardReady ? Color.rgb(16, 185, 129) : Color.rgb(51, 65, 85), rewardReady ? Color.rgb(5, 150, 105) : Color.rgb(30, 41, 59), Color.rgb(15, 23, 42), 26*s, s);
        drawOutlinedText(canvas, rewardReady ? (adMode == 6 ? "CONTINUE" : "CLAIM REWARD") : "PLEASE WAIT...", btnAdContinue.centerX(), btnAdContinue.centerY() + 14*s, 40*s, Color.WHITE, Paint.Align.CENTER);

        // The pill sits 36*s below the continue button and is 110*s tall; with s=1 that spans 544
        // to 654 from the card top, inside the 710-tall card.
        btnAdRemoveAds.set(card.left + 52*s, btnY + 136*s + 36*s, card.right - 52*s, btnY + 136*s + 36*s + 110*s);
        if (!monetization.areAdsRemoved()) {
            drawPill(canvas, btnAdRemoveAds, Color.rgb(42, 34, 20), Color.rgb(251, 191, 36), 3*s);
            drawOutlinedText(canvas, "REMOVE ADS FOREVER (" + monetization.getRemoveAdsPriceLabel() + ")", btnAdRemoveAds.centerX(), btnAdRemoveAds.centerY() + 11*s, 30*s, Color.rgb(253, 224, 71), Paint.Align.CENTER);
        } else {
            // Once ads are removed the pill is not drawn and its rectangle is emptied, so no offer
            // bounds are left behind.
            btnAdRemoveAds.setEmpty();
        }
    }

    /*
     * A SurfaceView that works as a screen state machine for a block puzzle game. The integer screen
     * field picks which group of hit rectangles a touch is tested against. Each tap may change the
     * screen, start a run, spend or credit the AGS wallet, or open a dialog. During an active,
     * unpaused run every touch action goes to play handling; everywhere else only ACTION_DOWN is acted
     * on. Wallet, theme and settings changes are usually followed by saveState so they persist, and
     * the purchase and invite callbacks change walletAgs and then save too.
     */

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
        if (screen == SCR_PLAY && !paused && !engine.gameOver && !engine.stageWon) {
            return handlePlayTouch(action, tx, ty);
        }
        // Later actions in a gesture are swallowed with true. Returning true for ACTION_DOWN is
        // also what keeps the rest of the gesture coming to this view.
        if (action != MotionEvent.ACTION_DOWN) return true;

        if (screen == SCR_ONBOARDING) {
            if (btnOnboardNext.contains(tx, ty)) { sound.playClick();
                // Three Next taps from step 0 go 0 to 1, then 1 to 2, then finish onboarding and
                // return home.
                if (onboardingStep < 2) onboardingStep++; else { onboardingDone = true; saveState(); screen = SCR_HOME; } }
            else if (btnOnboardSkip.contains(tx, ty)) { sound.playClick(); onboardingDone = true; saveState(); screen = SCR_HOME; }
            return true;
        }
        if (screen == SCR_HOME) {
            // A logged-in player goes to settings; otherwise the auth dialog opens instead.
            if (btnHomeProfile.contains(tx, ty)) { sound.playClick(); if (api.isLoggedIn()) screen = SCR_SETTINGS; else openAuthDialog(); }
            else if (btnHomeRank.contains(tx, ty)) openLeaderboard();
            else if (btnHomeChampFlash.contains(tx, ty)) { lbPeriod = "DAILY"; openLeaderboard(); }
            else if (btnHomeGuide.contains(tx, ty)) { sound.playClick(); onboardingStep = 0; screen = SCR_ONBOARDING; }
            else if (btnHomeCoins.contains(tx, ty)) { sound.playClick(); screen = SCR_SHOP; }
            else if (btnHomeSettings.contains(tx, ty)) { sound.playClick(); screen = SCR_SETTINGS; }
            else if (btnHomeAdvStat.contains(tx, ty)) openStageBrowser();
            else if (btnHomeAdvMap.contains(tx, ty)) openStageBrowser();
            else if (btnPlayClassic.contains(tx, ty)) startMode(0);
            else if (btnPlayAdventure.contains(tx, ty)) startAdventureStage(adventureStage);
            else if (btnPlayDaily.contains(tx, ty)) startMode(2);
            else if (btnHomeMissionStrip.contains(tx, ty)) { sound.playClick(); screen = SCR_DAILY; }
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
                    screen = SCR_SHOP;
                }
            }
            else if (navTabs[0].contains(tx, ty)) { sound.playClick(); screen = SCR_THEMES; }
            else if (navTabs[1].contains(tx, ty)) { sound.playClick(); screen = SCR_SHOP; }
            else if (navTabs[2].contains(tx, ty)) { sound.playClick(); screen = SCR_DAILY; }
            else if (navTabs[3].contains(tx, ty)) { sound.playClick(); screen = SCR_SETTINGS; }
            return true;
        }
        // Reaching here on screen 1 means the run is paused, won or over, because a live run
        // returned earlier.
        if (screen == SCR_PLAY) {
            if (paused) {
                if (btnModalPrimary.contains(tx, ty)) { sound.playClick(); paused = false; }
                else if (btnModalSecondary.contains(tx, ty)) startMode(engine.mode);
                else if (btnModalTertiary.contains(tx, ty)) { sound.playClick(); paused = false; screen = SCR_HOME; }
                return true;
            }
            if (engine.stageWon) {
                if (btnModalPrimary.contains(tx, ty)) {
                    // Adventure moves on to the next stage number; any other mode restarts mode 0.
                    if (engine.mode == 1) startAdventureStage(engine.adventureStage + 1);
                    else startMode(0);
                } else if (btnModalSecondary.contains(tx, ty)) {
                    if (engine.mode == 1) openStageBrowser();
                    else { sound.playClick(); screen = SCR_HOME; }
                } else if (!btnModalTertiary.isEmpty() && btnModalTertiary.contains(tx, ty)) {
                    sound.playClick();
                    screen = SCR_HOME;
                }
                return true;
            }
            if (engine.gameOver) {
                // A revive is offered once per run; after reviveUsed the modal offers only restart
                // or home.
                if (!engine.reviveUsed) {
                    // Mode 1 is the ad revive, and the ad screen returns to play (screen 1).
                    if (btnModalPrimary.contains(tx, ty)) openAdModal(1, SCR_PLAY);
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
                    else if (btnModalSecondary.contains(tx, ty)) { sound.playClick(); screen = SCR_HOME; }
                }
                return true;
            }
        }
        if (screen == SCR_STAGES) {
            if (btnBack.contains(tx, ty)) { sound.playClick(); screen = SCR_HOME; return true; }
            if (!monetization.areAdsRemoved() && !btnSubAdBanner.isEmpty() && btnSubAdBanner.contains(tx, ty)) {
                sound.playClick(); screen = SCR_SHOP; return true;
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
        if (screen == SCR_THEMES) {
            if (btnBack.contains(tx, ty)) { sound.playClick(); screen = SCR_HOME; return true; }
            if (!monetization.areAdsRemoved() && !btnSubAdBanner.isEmpty() && btnSubAdBanner.contains(tx, ty)) {
                sound.playClick(); screen = SCR_SHOP; return true;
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
        if (screen == SCR_SHOP) {
            // The shop uses its own back button rather than the shared btnBack.
            if (btnShopBack.contains(tx, ty)) { sound.playClick(); screen = SCR_HOME; return true; }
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
                } else openAdModal(0, SCR_SHOP);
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
        if (screen == SCR_DAILY) {
            if (btnBack.contains(tx, ty)) { sound.playClick(); screen = SCR_HOME; return true; }
            if (!monetization.areAdsRemoved() && !btnSubAdBanner.isEmpty() && btnSubAdBanner.contains(tx, ty)) {
                sound.playClick(); screen = SCR_SHOP; return true;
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
                openAdModal(5, SCR_DAILY);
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
        if (screen == SCR_LEADERBOARD) {
            if (btnBack.contains(tx, ty)) { sound.playClick(); screen = SCR_HOME; return true; }
            if (!monetization.areAdsRemoved() && !btnSubAdBanner.isEmpty() && btnSubAdBanner.contains(tx, ty)) {
                sound.playClick(); screen = SCR_SHOP; return true;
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
        if (screen == SCR_SETTINGS) {
            if (btnBack.contains(tx, ty)) { sound.playClick(); screen = SCR_HOME; }
            else if (!monetization.areAdsRemoved() && !btnSubAdBanner.isEmpty() && btnSubAdBanner.contains(tx, ty)) {
                sound.playClick(); screen = SCR_SHOP;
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
            else if (btnSetGuide.contains(tx, ty)) { sound.playClick(); onboardingStep = 0; screen = SCR_ONBOARDING; }
            else if (!btnSetSignOut.isEmpty() && btnSetSignOut.contains(tx, ty)) {
                api.signOut(); sound.playClick();
                // Reloads the current period so the leaderboard reflects the signed-out state.
                loadSpotlight(lbPeriod, false, false);
                Toast.makeText(getContext(), "Signed out", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (screen == SCR_AD_MODAL) {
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

    /*
     * Runs the interactive play screen of a block-placement puzzle on a SurfaceView. During play,
     * handlePlayTouch sends each touch to a toolbar button, a booster, a tap on the board, or a drag
     * of a tray piece, and board coordinates are clamped to columns and rows 0 to 7. Every change to
     * the board goes through BrikkoEngine and then through screen effects, and moves, booster blasts
     * and ad rerolls also go through handlePostMove. handlePostMove credits coins, updates records and
     * quests, reports the score and saves. When coins run short, openAdModal stores a flow code, and
     * completeAdReward uses that code to grant the matching reward.
     */

    /**
     * Always returns true, so every touch is consumed. Checks run in a fixed order: toolbar,
     * boosters, a booster tap on the board, then tray pickup, so the first area that matches wins.
     */
    private boolean handlePlayTouch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            if (btnGameHome.contains(x, y)) {
                sound.playClick();
                screen = SCR_HOME;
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
                screen = SCR_SHOP;
                return true;
            }
            // An empty banner rect means no banner is laid out, so the check is skipped.
            if (!btnGameAdBanner.isEmpty() && btnGameAdBanner.contains(x, y)) {
                sound.playClick();
                screen = SCR_SHOP;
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
                    openAdModal(3, SCR_PLAY);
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
                    openAdModal(flow, SCR_PLAY);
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
                            sound.playClear(result.linesCleared, result.comboCount);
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
                    walletAgs += config.dailyChallengeBonusCoins;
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
            openAdModal(6, SCR_PLAY);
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
        screen = SCR_AD_MODAL;
        adCountdown = config.interstitialDurationSeconds;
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
            screen = SCR_PLAY;
            applyRevive();
        } else if (adMode == 2) {
            screen = SCR_PLAY;
            // Adds exactly the booster's price and arms it, so the next board tap takes those
            // coins back and the blast costs the player nothing.
            walletAgs += monetization.getBombCost();
            activeBoosterMode = 1;
            Toast.makeText(getContext(), "Free Bomb ready! Tap any cell!", Toast.LENGTH_SHORT).show();
        } else if (adMode == 4) {
            screen = SCR_PLAY;
            walletAgs += monetization.getZapCost();
            activeBoosterMode = 2;
            Toast.makeText(getContext(), "Free Cross Zap ready! Tap any cell!", Toast.LENGTH_SHORT).show();
        } else if (adMode == 3) {
            screen = SCR_PLAY;
            engine.useReroll();
            sound.playPickup();
            handlePostMove(new BrikkoEngine.MoveResult());
        } else if (adMode == 5) {
            int bonus = retention.claimDailyReward(true);
            walletAgs += bonus;
            sound.playCoin();
            saveState();
            screen = SCR_DAILY;
        } else if (adMode == 0) {
            walletAgs += monetization.getRewardedAdCoins();
            sound.playCoin();
            saveState();
            screen = SCR_SHOP;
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

    /*
     * Draws the block-puzzle game screen with Canvas and runs the studio account sign-in dialog. The
     * drawing helpers all share the paint, strokePaint and text paints, so each one sets the shader,
     * style, color and alpha it needs before drawing. Callers can then chain them in any order without
     * leftover state. Higher-level helpers such as drawBooster3D and drawStatBadge build on lower ones
     * like draw3DGameButton, drawStyledCard and drawOutlinedText. After sign-in, the dialog updates
     * the coin wallet, saves state, syncs cloud progress and reloads the leaderboard. The small nested
     * classes hold theme colors, floating score text, particles and leaderboard rows.
     *
     * Implements Choreographer.FrameCallback, so it receives a doFrame callback for each display frame
     * it is registered for.
     */

    /**
     * Builds a dark dialog offering two routes: Google sign-in, or an email one-time code that is
     * entered and then verified with the positive button.
     */
    private void openAuthDialog() {
        Context ctx = getContext();
        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setTitle("Anso Games Studio Sign-In");
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(44, 24, 44, 16);

        // One-element holder because the dialog only exists once b.show() returns at the end, and
        // the anonymous Runnable needs a final reference; the null check covers a tap before it is
        // assigned.
        final AlertDialog[] dialogRef = new AlertDialog[1];
        // Primary path: Google sign-in; closes this dialog before starting it.
        ll.addView(GoogleOAuthHelper.buildGoogleButton(ctx, new Runnable() {
            @Override public void run() {
                if (dialogRef[0] != null) dialogRef[0].dismiss();
                GoogleOAuthHelper.startSignIn(ctx, prefs);
            }
        }));
        TextView orTxt = new TextView(ctx);
        orTxt.setText("\n— OR SIGN IN WITH EMAIL OTP —");
        orTxt.setTextColor(Color.rgb(148, 163, 184));
        orTxt.setTextSize(12);
        orTxt.setGravity(Gravity.CENTER);
        ll.addView(orTxt);

        final EditText etEmail = new EditText(ctx);
        etEmail.setHint("Email address");
        etEmail.setTextColor(Color.WHITE);
        etEmail.setHintTextColor(Color.GRAY);
        etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ll.addView(etEmail);

        final EditText etCode = new EditText(ctx);
        etCode.setHint("6-digit verification code");
        etCode.setTextColor(Color.WHITE);
        etCode.setHintTextColor(Color.GRAY);
        etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        ll.addView(etCode);

        Button btnRegOrOtp = new Button(ctx);
        btnRegOrOtp.setText("Send Email Verification Code");
        btnRegOrOtp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The email is trimmed and lowercased with Locale.US so case rules don't depend on
                // the device locale; the only validity check is the presence of '@'.
                String em = etEmail.getText().toString().trim().toLowerCase(Locale.US);
                if (!em.contains("@")) { Toast.makeText(ctx, "Enter valid email", Toast.LENGTH_SHORT).show(); return; }
                api.requestLoginOtp(em, new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject resp) { Toast.makeText(ctx, "6-digit OTP code sent!", Toast.LENGTH_LONG).show(); }
                    @Override public void onError(String error) {
                        api.requestRegister(em, em.split("@")[0], new AgsApiClient.ApiCallback() {
                            @Override public void onSuccess(JSONObject body) { Toast.makeText(ctx, "Account created & OTP sent!", Toast.LENGTH_LONG).show(); }
                            @Override public void onError(String err) { Toast.makeText(ctx, err, Toast.LENGTH_LONG).show(); }
                        });
                    }
                });
            }
        });
        ll.addView(btnRegOrOtp);

        b.setView(ll);
        // AlertDialog closes itself when this button is tapped, so the result is reported only by
        // Toast from the verify callback.
        b.setPositiveButton("Verify & Connect", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // This email is only trimmed, unlike the lowercased one used when sending the
                // code.
                String em = etEmail.getText().toString().trim();
                String c = etCode.getText().toString().trim();
                api.verifyOtpAndConnect(em, c, new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject resp) {
                        // Keeps whichever balance is higher, so login never lowers local coins.
                        // For example, local 120 and cloud 80 gives 120, while local 50 and cloud
                        // 200 gives 200.
                        walletAgs = Math.max(walletAgs, api.getCloudCoins());
                        // Saves before the cloud sync starts, so the merged balance is already
                        // persisted.
                        saveState();
                        // After login, pull cloud progress and refresh the leaderboard.
                        syncCloudProgress(true, false);
                        loadSpotlight(lbPeriod, true, false);
                        sound.playVictory();
                        Toast.makeText(ctx, "Connected @" + api.getUsername(), Toast.LENGTH_LONG).show();
                    }
                    @Override public void onError(String error) { Toast.makeText(ctx, error, Toast.LENGTH_LONG).show(); }
                });
            }
        });
        b.setNegativeButton("Cancel", null);
        dialogRef[0] = b.show();
    }

    /**
     * Draws a crown centred at (cx, cy). Its box is 1.15×size wide by 0.85×size tall, with a
     * seven-point outline giving three peaks, a rounded band across the base, pearls on the peaks
     * and three jewels on the band.
     */
    private void drawKingCrown(Canvas canvas, float cx, float cy, float size) {
        // Clears any shader left by an earlier helper so the fill color and the gradient below
        // start from a known state.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        float width = size * 1.15f;
        float height = size * 0.85f;

        Path crown = new Path();
        crown.moveTo(cx - width * 0.78f, cy + height * 0.52f);
        crown.lineTo(cx - width * 0.96f, cy - height * 0.48f);
        crown.lineTo(cx - width * 0.36f, cy + height * 0.04f);
        crown.lineTo(cx, cy - height * 0.82f);
        crown.lineTo(cx + width * 0.36f, cy + height * 0.04f);
        crown.lineTo(cx + width * 0.96f, cy - height * 0.48f);
        crown.lineTo(cx + width * 0.78f, cy + height * 0.52f);
        crown.close();

        paint.setColor(Color.WHITE);
        // The gradient runs from pale yellow above the top peak to amber near the base, and CLAMP
        // keeps the end colors past those points.
        Shader gradient = new LinearGradient(
                cx,
                cy - height,
                cx,
                cy + height * 0.60f,
                Color.rgb(254, 240, 138),
                Color.rgb(217, 119, 6),
                Shader.TileMode.CLAMP
        );
        paint.setShader(gradient);
        canvas.drawPath(crown, paint);
        paint.setShader(null);

        strokePaint.setStyle(Paint.Style.STROKE);
        // The outline scales with size but never drops below 2 px; size 20 gives 1.8, which is
        // raised to 2.
        strokePaint.setStrokeWidth(Math.max(2.0f, size * 0.09f));
        strokePaint.setColor(Color.rgb(120, 53, 15));
        canvas.drawPath(crown, strokePaint);

        RectF band = new RectF(
                cx - width * 0.78f,
                cy + height * 0.34f,
                cx + width * 0.78f,
                cy + height * 0.66f
        );
        paint.setColor(Color.rgb(180, 83, 9));
        canvas.drawRoundRect(band, size * 0.14f, size * 0.14f, paint);
        canvas.drawRoundRect(band, size * 0.14f, size * 0.14f, strokePaint);

        paint.setColor(Color.rgb(254, 249, 195));
        // Pearls sit slightly above the three peak tips, the centre one larger, so they cap each
        // point.
        canvas.drawCircle(cx - width * 0.96f, cy - height * 0.52f, size * 0.14f, paint);
        canvas.drawCircle(cx, cy - height * 0.86f, size * 0.17f, paint);
        canvas.drawCircle(cx + width * 0.96f, cy - height * 0.52f, size * 0.14f, paint);

        paint.setColor(Color.rgb(244, 63, 94));
        canvas.drawCircle(cx, cy + height * 0.14f, size * 0.16f, paint);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawCircle(cx - width * 0.42f, cy + height * 0.22f, size * 0.11f, paint);
        paint.setColor(Color.rgb(52, 211, 153));
        canvas.drawCircle(cx + width * 0.42f, cy + height * 0.22f, size * 0.11f, paint);
    }

    /**
     * Draws one block as a dark base, a colored core and a translucent gloss strip. special 1 adds
     * a diamond gem and special 2 adds a pale frosted overlay with an outline.
     */
    private void drawBeveledBlock(Canvas canvas, RectF r, int color, int special, float radius) {
        // Darker shade at 60% per channel. For example, rgb(100,200,50) gives (60,120,30).
        int dark = Color.rgb(
                (int) (Color.red(color) * 0.60f),
                (int) (Color.green(color) * 0.60f),
                (int) (Color.blue(color) * 0.60f)
        );
        // Lighter shade as channel×1.28+32, clamped at 255. For rgb(100,200,50) that is
        // (160,288→255,96).
        int light = Color.rgb(
                Math.min(255, (int) (Color.red(color) * 1.28f + 32)),
                Math.min(255, (int) (Color.green(color) * 1.28f + 32)),
                Math.min(255, (int) (Color.blue(color) * 1.28f + 32))
        );

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dark);
        canvas.drawRoundRect(r, radius, radius, paint);

        // The inset is 9% of the width. The core is inset more at the bottom (1.35×) than at the
        // top (0.45×), leaving a thicker dark strip below as a shadow. For a 100 px block: left
        // +5.4, top +4.05, right −5.4, bottom −12.15.
        float inset = r.width() * 0.09f;
        RectF core = new RectF(
                r.left + inset * 0.60f,
                r.top + inset * 0.45f,
                r.right - inset * 0.60f,
                r.bottom - inset * 1.35f
        );
        paint.setColor(color);
        canvas.drawRoundRect(core, radius * 0.80f, radius * 0.80f, paint);

        RectF gloss = new RectF(core.left + inset, core.top + inset * 0.50f, core.right - inset, core.top + core.height() * 0.34f);
        // The gloss strip uses the light shade at alpha 125 and covers roughly the top third of
        // the core.
        paint.setColor(Color.argb(125, Color.red(light), Color.green(light), Color.blue(light)));
        canvas.drawRoundRect(gloss, radius * 0.60f, radius * 0.60f, paint);

        if (special == 1) {
            float cx = r.centerX();
            float cy = r.centerY();
            float s = r.width() * 0.28f;
            // Reuse one scratch Path instead of allocating a new one per draw.
            gemPath.reset();
            gemPath.moveTo(cx, cy - s);
            gemPath.lineTo(cx + s * 0.85f, cy);
            gemPath.lineTo(cx, cy + s);
            gemPath.lineTo(cx - s * 0.85f, cy);
            gemPath.close();
            paint.setColor(Color.rgb(224, 242, 254));
            canvas.drawPath(gemPath, paint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(r.width() * 0.05f);
            strokePaint.setColor(Color.rgb(56, 189, 248));
            canvas.drawPath(gemPath, strokePaint);
        } else if (special == 2) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(115, 224, 242, 254));
            canvas.drawRoundRect(r, radius, radius, paint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(r.width() * 0.07f);
            strokePaint.setColor(Color.rgb(186, 230, 253));
            canvas.drawRoundRect(r, radius, radius, strokePaint);
        }
        // Restores full alpha after fills with partial alpha, so the next helper that only sets
        // alpha is not left translucent.
        paint.setAlpha(255);
    }

    /**
     * Each cell is {row, column}: the column offsets x and the row offsets y by cell. The 7% gap
     * on every side separates neighbours; with cell 40 each block is 34.4 px square.
     */
    private void drawPieceShape(Canvas canvas, BrikkoEngine.Piece piece, float x, float y, float cell, int color) {
        float gap = cell * 0.07f;
        for (int[] c : piece.cells) {
            float left = x + c[1] * cell;
            float top = y + c[0] * cell;
            tmpRect.set(left + gap, top + gap, left + cell - gap, top + cell - gap);
            drawBeveledBlock(canvas, tmpRect, color, 0, cell * 0.18f);
        }
    }

    /**
     * scale is the layout scale factor. A selected booster uses its own colors with a thick white
     * outline. An unselected one uses fixed dark navy, with only a thin outline in selectedTop
     * hinting at its color.
     */
    private void drawBooster3D(Canvas canvas, RectF bounds, String line1, String line2, boolean selected,
                               int selectedTop, int selectedBottom, int selectedSide, float scale) {
        if (selected) {
            draw3DGameButton(canvas, bounds, selectedTop, selectedBottom, selectedSide, 24f * scale, scale);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(4.5f * scale);
            strokePaint.setColor(Color.WHITE);
            canvas.drawRoundRect(bounds, 24f * scale, 24f * scale, strokePaint);
        } else {
            int top = Color.rgb(34, 46, 82);
            int bottom = Color.rgb(21, 30, 58);
            int side = Color.rgb(12, 18, 36);
            draw3DGameButton(canvas, bounds, top, bottom, side, 24f * scale, scale);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(3.2f * scale);
            strokePaint.setColor(selectedTop);
            canvas.drawRoundRect(bounds, 24f * scale, 24f * scale, strokePaint);
        }

        // The label sits at 44% of the height and the second line at 78%, in yellow and slightly
        // smaller.
        drawOutlinedText(canvas, line1, bounds.centerX(), bounds.top + bounds.height() * 0.44f, 37f * scale, Color.WHITE, Paint.Align.CENTER);
        drawOutlinedText(canvas, line2, bounds.centerX(), bounds.top + bounds.height() * 0.78f, 31f * scale, Color.rgb(253, 224, 71), Paint.Align.CENTER);
    }

    private void drawStatBadge(Canvas canvas, RectF bounds, String label, String value, int color, float scale) {
        // compact scales sizes down for badges shorter than 108×scale and never scales them up. A
        // height of 81×scale gives 0.75, which shrinks the radius, text offsets and text sizes by
        // the same ratio.
        float compact = Math.min(1f, bounds.height() / (108f * scale));
        // The card outline is the badge color at alpha 120, so it reads softer than the value
        // text.
        drawStyledCard(canvas, bounds, Color.argb(120, Color.red(color), Color.green(color), Color.blue(color)), 22f * scale * compact, scale);
        drawText(canvas, label, bounds.centerX(), bounds.top + 36f * scale * compact, 23f * scale * compact, Color.rgb(176, 192, 218), Paint.Align.CENTER);
        drawOutlinedText(canvas, value, bounds.centerX(), bounds.bottom - 20f * scale * compact, 36f * scale * compact, color, Paint.Align.CENTER);
    }

    /**
     * 3-D game button: a vertical gradient face over a darker slab, a glossy
     * highlight strip near the top and a light outline around the face.
     */
    private void draw3DGameButton(Canvas canvas, RectF bounds, int topColor, int bottomColor,
                                  int sideColor, float radius, float scale) {
        // depth sets how far the slab shows below the face. With scale=1 the slab extends 4.5 px
        // past bounds.bottom and the face ends 4.05 px above it, leaving about 8.5 px of slab
        // visible.
        float depth = 9f * scale;

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);

        // Darker slab shifted down, visible below the face.
        paint.setColor(sideColor);
        paint.setAlpha(255);
        canvas.drawRoundRect(new RectF(bounds.left, bounds.top + 0.5f * depth, bounds.right, bounds.bottom + 0.5f * depth),
                radius, radius, paint);

        // Front face with a vertical gradient, raised above the slab.
        RectF face = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom - depth * 0.45f);
        // The color is set to opaque white because the paint's alpha still multiplies the shader.
        // A translucent leftover color would fade the gradient.
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        Shader faceShader = new LinearGradient(face.left, face.top, face.left, face.bottom, topColor, bottomColor, Shader.TileMode.CLAMP);
        paint.setShader(faceShader);
        canvas.drawRoundRect(face, radius, radius, paint);
        paint.setShader(null);

        // Glossy highlight strip across the upper part of the face.
        float inset = 16f * scale;
        // The gloss is inset 16×scale from each side and spans from 7×scale below the top to a
        // quarter of the face height.
        RectF gloss = new RectF(face.left + inset, face.top + 7f * scale, face.right - inset, face.top + face.height() * 0.25f);
        paint.setColor(Color.argb(52, 255, 255, 255));
        canvas.drawRoundRect(gloss, radius * 0.6f, radius * 0.6f, paint);

        paint.setAlpha(255);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.8f * scale);
        strokePaint.setColor(Color.argb(110, 255, 255, 255));
        canvas.drawRoundRect(face, radius, radius, strokePaint);
    }

    /** Smaller glossy pill used for secondary buttons. */
    private void drawGlossyPill(Canvas canvas, RectF bounds, int topColor, int bottomColor, float radius) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        Shader shader = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, topColor, bottomColor, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setShader(null);
        paint.setAlpha(255);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Outline of half-transparent white (alpha 130) to give a rim highlight.
        strokePaint.setStrokeWidth(2.6f);
        strokePaint.setColor(Color.argb(130, 255, 255, 255));
        canvas.drawRoundRect(bounds, radius, radius, strokePaint);
    }

    private void drawStyledCard(Canvas canvas, RectF bounds, int accent, float radius, float scale) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(16, 23, 46));
        // setAlpha must follow setColor, since setColor replaces the alpha. Alpha 242 leaves the
        // card about 95% opaque.
        paint.setAlpha(242);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setAlpha(255);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3.4f * scale);
        strokePaint.setColor(accent);
        canvas.drawRoundRect(bounds, radius, radius, strokePaint);
    }

    /**
     * The corner radius is 35% of the height, capped at 28. A height of 60 gives 21; 100 gives 28.
     * A strokeWidth of zero or less skips the outline.
     */
    private void drawPill(Canvas canvas, RectF bounds, int fillColor, int strokeColor, float strokeWidth) {
        float radius = Math.min(28f, bounds.height() * 0.35f);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        // Resets alpha after the fill, since fillColor may carry its own alpha.
        paint.setAlpha(255);
        if (strokeWidth > 0f) {
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(strokeColor);
            canvas.drawRoundRect(bounds, radius, radius, strokePaint);
        }
    }

    /**
     * Draw text with a thin dark outline so it stays readable over bright
     * backgrounds.
     */
    private void drawOutlinedText(Canvas canvas, String value, float x, float y, float textSizePx, int textColor, Paint.Align align) {
        // The outline is drawn first and the fill on top, so the fill covers the inner half of the
        // stroke. Swapping the order would draw the dark stroke over the letters.
        textOutlinePaint.setTextSize(textSizePx);
        textOutlinePaint.setTextAlign(align);
        // The outline width is 12% of the text size with a 3.2 px floor. Size 36 gives 4.32, and
        // size 20 gives the 3.2 floor.
        textOutlinePaint.setStrokeWidth(Math.max(3.2f, textSizePx * 0.12f));
        textOutlinePaint.setColor(Color.argb(195, 8, 12, 24));
        canvas.drawText(value, x, y, textOutlinePaint);
        textPaint.setTextSize(textSizePx);
        textPaint.setTextAlign(align);
        textPaint.setColor(textColor);
        canvas.drawText(value, x, y, textPaint);
    }

    /**
     * Plain text without an outline, for labels on dark backgrounds.
     */
    private void drawText(Canvas canvas, String value, float x, float y, float textSizePx, int textColor, Paint.Align align) {
        textPaint.setTextSize(textSizePx);
        textPaint.setTextAlign(align);
        textPaint.setColor(textColor);
        canvas.drawText(value, x, y, textPaint);
    }

    /**
     * null becomes "Player". Longer values keep max−1 characters plus an ellipsis, so the result
     * is exactly max characters: "abcdefghijkl" with max 10 gives "abcdefghi…". max must be at
     * least 1 for substring to succeed.
     */
    private static String truncate(String value, int max) {
        if (value == null) return "Player";
        return value.length() > max ? value.substring(0, max - 1) + "…" : value;
    }
}
