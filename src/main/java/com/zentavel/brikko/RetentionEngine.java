/*
 * Tracks a daily claim streak, a board of three per-day quests and session statistics, storing all
 * of it in the supplied SharedPreferences under ret_-prefixed keys and reporting events to an
 * optional API client. The constructor loads state once, so the fields act as a cache that each
 * mutating method writes back before it returns. Day boundaries come from localDayKey in the
 * device's default time zone: quests reset when today's key changes, and the streak grows only
 * when the last claim was yesterday. Session start re-arms reminder alarms through
 * RetentionNotificationReceiver, and session end sends one event plus a full habit snapshot.
 * Failures while building or posting payloads are swallowed.
 */
package com.zentavel.brikko;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Engagement and daily-quest engine for Brikko: a daily streak, a quest board and
 * locally scheduled reminders. It records retention events and session/streak data
 * and sends aggregate habits to the AGS backend when a session ends.
 */
public class RetentionEngine {

    /**
     * Sent as gameSlug in every event and habit payload.
     */
    public static final String GAME_SLUG = "brikko";

    // Daily streak ladder — claim gets richer each day for 7 days, then repeats.
    public static final int[] STREAK_REWARDS = {25, 40, 60, 85, 115, 150, 250};

    // Sequential daily quest board (title + target).
    public static final String[] QUEST_TITLES = {
            "Clear 12 Full Lines",
            "Trigger 3 Combo Chains",
            "Score 1,500 Points Today"
    };
    /**
     * Index i of QUEST_TITLES, QUEST_TARGETS and QUEST_REWARDS describes the same quest; the
     * engine hard-codes three quests in its loops and bounds checks.
     */
    public static final int[] QUEST_TARGETS = {12, 3, 1500};
    public static final int[] QUEST_REWARDS = {25, 35, 50};

    private final Context ctx;
    private final SharedPreferences prefs;
    private final AgsApiClient api;

    private String deviceId;
    private int currentStreak;
    private int bestStreak;
    /**
     * Day of the last successful claim; claimDailyReward compares it with yesterday's key to
     * decide whether the streak continues or restarts at 1.
     */
    private String lastStreakDay;
    /**
     * Set to the same day as lastStreakDay on each claim, but compared with today's key to block a
     * second claim on the same day.
     */
    private String dailyClaimedDay;

    /**
     * Day key that questProgress and questClaimed belong to; a mismatch with today means the board
     * is stale and must be reset.
     */
    private String questDay;
    private final int[] questProgress = new int[3];
    private final boolean[] questClaimed = new boolean[3];

    /**
     * RetentionNotificationReceiver reads the same ret_notif_per_day key when it re-arms alarms on
     * its own.
     */
    private int notifPerDay;            // 3 / 2 / 0
    private final int[] preferredHours = {9, 14, 20};

    /**
     * Zero means no open session, which makes onSessionEnded a no-op.
     */
    private long sessionStartMs = 0L;

    public RetentionEngine(Context context, SharedPreferences sp, AgsApiClient apiClient) {
        // The application context is kept rather than the caller's, so scheduling alarms later
        // does not depend on an activity that may be gone.
        ctx = context.getApplicationContext();
        prefs = sp;
        api = apiClient;
        load();
    }

    private void load() {
        deviceId = prefs.getString("ret_device_id", "");
        if (deviceId.isEmpty()) {
            // Generated only when no ID is stored, then persisted, so every later load reuses it
            // until the preferences are cleared.
            deviceId = "BRK-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US);
            prefs.edit().putString("ret_device_id", deviceId).apply();
        }
        currentStreak = prefs.getInt("ret_streak_cur", 0);
        bestStreak = prefs.getInt("ret_streak_best", 0);
        lastStreakDay = prefs.getString("ret_last_streak_day", "");
        dailyClaimedDay = prefs.getString("ret_daily_claimed_day", "");
        notifPerDay = prefs.getInt("ret_notif_per_day", 2);
        preferredHours[0] = prefs.getInt("ret_pref_h0", 9);
        preferredHours[1] = prefs.getInt("ret_pref_h1", 14);
        preferredHours[2] = prefs.getInt("ret_pref_h2", 20);

        String today = localDayKey(0);
        String storedQuestDay = prefs.getString("ret_quest_day", "");
        // An empty stored day on first run also lands here; the reset board is saved at once so
        // earlier-day progress can never be reloaded.
        if (!today.equals(storedQuestDay)) {
            questDay = today;
            for (int i = 0; i < 3; i++) { questProgress[i] = 0; questClaimed[i] = false; }
            saveQuests();
        } else {
            questDay = storedQuestDay;
            for (int i = 0; i < 3; i++) {
                questProgress[i] = prefs.getInt("ret_q_prog_" + i, 0);
                questClaimed[i] = prefs.getBoolean("ret_q_claim_" + i, false);
            }
        }
    }

    // ------------------------------------------------------------------
    // Date helpers
    // ------------------------------------------------------------------

    /** Local calendar date key yyyy-MM-dd, offset by {@code dayOffset} days. */
    public static String localDayKey(int dayOffset) {
        // Adding to DAY_OF_YEAR rolls across month and year ends, so an offset of -1 on the first
        // of a month gives the last day of the previous month.
        Calendar c = Calendar.getInstance();
        if (dayOffset != 0) {
            c.add(Calendar.DAY_OF_YEAR, dayOffset);
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Formatting in the same default zone as the Calendar yields the local calendar date;
        // Locale.US keeps the digits ASCII so keys compare equal across locales.
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(new Date(c.getTimeInMillis()));
    }

    private void saveQuests() {
        // One editor carries the day and all six values, so a single apply writes the whole board
        // together.
        SharedPreferences.Editor e = prefs.edit().putString("ret_quest_day", questDay);
        for (int i = 0; i < 3; i++) {
            e.putInt("ret_q_prog_" + i, questProgress[i]);
            e.putBoolean("ret_q_claim_" + i, questClaimed[i]);
        }
        e.apply();
    }

    // ------------------------------------------------------------------
    // Daily streak
    // ------------------------------------------------------------------

    public int getCurrentStreak() { return currentStreak; }
    public int getBestStreak() { return bestStreak; }

    public int getNextStreakDayIndex() {
        // Already claimed today: the index of the claim just made. With streak 8, (8 - 1) % 7 = 0,
        // so the ladder shows 25; Math.max covers a streak of 0.
        if (localDayKey(0).equals(dailyClaimedDay)) return Math.max(0, (currentStreak - 1) % 7);
        // Claimed yesterday: the next claim makes the streak currentStreak + 1, whose index is
        // currentStreak % 7; with streak 7 this wraps to 0.
        if (localDayKey(-1).equals(lastStreakDay)) return currentStreak % 7;
        // No claim today or yesterday, so the next claim restarts the streak at day one.
        return 0;
    }

    public boolean isDailyRewardAvailable() {
        return !localDayKey(0).equals(dailyClaimedDay);
    }

    public int getDailyRewardCoins() {
        return STREAK_REWARDS[getNextStreakDayIndex()];
    }

    public int claimDailyReward(boolean doubled) {
        String today = localDayKey(0);
        // Returns 0 without changing any state when today was already claimed.
        if (today.equals(dailyClaimedDay)) return 0;
        // Example: streak 7 claimed yesterday becomes 8, index (8 - 1) % 7 = 0 pays 25, or 50 when
        // doubled; a gap of two or more days resets to 1 and pays 25.
        if (localDayKey(-1).equals(lastStreakDay)) currentStreak++; else currentStreak = 1;
        if (currentStreak > bestStreak) bestStreak = currentStreak;
        lastStreakDay = today;
        dailyClaimedDay = today;
        int coins = STREAK_REWARDS[(currentStreak - 1) % 7];
        if (doubled) coins *= 2;
        prefs.edit()
                .putInt("ret_streak_cur", currentStreak)
                .putInt("ret_streak_best", bestStreak)
                .putString("ret_last_streak_day", lastStreakDay)
                .putString("ret_daily_claimed_day", dailyClaimedDay)
                .apply();
        // The event carries the coins actually granted, including any doubling.
        sendEvent("DAILY_STREAK_CLAIM", 0, coins, 0);
        return coins;
    }

    // ------------------------------------------------------------------
    // Daily quests
    // ------------------------------------------------------------------

    public void addQuestProgress(int q, int amount) {
        // Out-of-range quest indexes and non-positive amounts are ignored before any day check.
        if (q < 0 || q >= 3 || amount <= 0) return;
        String today = localDayKey(0);
        // The engine can stay alive past midnight, so rollover is checked here as well as in load.
        if (!today.equals(questDay)) {
            questDay = today;
            for (int i = 0; i < 3; i++) { questProgress[i] = 0; questClaimed[i] = false; }
        }
        // Progress is capped at the target: with target 12, progress 10 plus 5 stores 12, so the
        // bar never overshoots.
        questProgress[q] = Math.min(QUEST_TARGETS[q], questProgress[q] + amount);
        saveQuests();
    }

    public int getQuestProgress(int q) { return (q < 0 || q >= 3) ? 0 : questProgress[q]; }

    public boolean isQuestReady(int q) {
        // Ready means the target is reached and the reward not yet taken; the day key is not
        // rechecked here.
        return q >= 0 && q < 3 && !questClaimed[q] && questProgress[q] >= QUEST_TARGETS[q];
    }

    public boolean isQuestClaimed(int q) { return q >= 0 && q < 3 && questClaimed[q]; }

    /** Total claimable rewards (daily streak claim + completed quests) for the badge. */
    public int getUnclaimedBadgeCount() {
        // Counts at most four: the daily claim plus one per ready quest.
        int n = 0;
        if (isDailyRewardAvailable()) n++;
        for (int i = 0; i < 3; i++) if (isQuestReady(i)) n++;
        return n;
    }

    public int claimQuest(int q) {
        if (!isQuestReady(q)) return 0;
        questClaimed[q] = true;
        saveQuests();
        // Lifetime counter that the daily reset does not touch; it is reported as
        // totalQuestsCompleted in the habit sync.
        prefs.edit().putInt("ret_total_quests", prefs.getInt("ret_total_quests", 0) + 1).apply();
        sendEvent("QUEST_CLAIM", 0, QUEST_REWARDS[q], 0);
        return QUEST_REWARDS[q];
    }

    // ------------------------------------------------------------------
    // Smart reminders (local scheduling only)
    // ------------------------------------------------------------------

    public void cycleNotifFrequency(int highestStage) {
        // Cycles 3, 2, off, 3; any other stored value falls to the last branch and becomes 3.
        if (notifPerDay == 3) notifPerDay = 2;
        else if (notifPerDay == 2) notifPerDay = 0;
        else notifPerDay = 3;
        prefs.edit().putInt("ret_notif_per_day", notifPerDay).apply();
        // Rescheduling right away applies the new frequency; with 0 the receiver cancels all three
        // slot alarms.
        RetentionNotificationReceiver.scheduleAll(ctx, notifPerDay, preferredHours, highestStage,
                currentStreak, isDailyRewardAvailable());
    }

    public String notifLabel() {
        if (notifPerDay == 3) return "REMINDERS: 3x / DAY";
        if (notifPerDay == 2) return "REMINDERS: 2x / DAY";
        return "REMINDERS: OFF";
    }

    // ------------------------------------------------------------------
    // Activity recording
    // ------------------------------------------------------------------

    public void onSessionStarted(int highestStage, boolean fromNotification) {
        sessionStartMs = System.currentTimeMillis();
        // Local hour 0 to 23 selects one of the 24 histogram buckets sent by syncHabits.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        prefs.edit()
                .putLong("ret_last_played_ms", sessionStartMs)
                .putInt("ret_hist_" + hour, prefs.getInt("ret_hist_" + hour, 0) + 1)
                .putInt("ret_total_sessions", prefs.getInt("ret_total_sessions", 0) + 1)
                .putInt("ret_notif_opens", prefs.getInt("ret_notif_opens", 0) + (fromNotification ? 1 : 0))
                .apply();
        // Re-arm the daily reminder alarms.
        RetentionNotificationReceiver.scheduleAll(ctx, notifPerDay, preferredHours, highestStage,
                currentStreak, isDailyRewardAvailable());
        // A launch from a notification is reported as NOTIF_OPENED instead of SESSION_START, while
        // ret_notif_opens was already incremented above.
        sendEvent(fromNotification ? "NOTIF_OPENED" : "SESSION_START", highestStage, 0, 0);
    }

    public void onSessionEnded(int highestStage) {
        if (sessionStartMs <= 0) return;
        // Duration is clamped to 1 through 14400 seconds: a 300 ms session counts as 1 second and
        // a 6-hour one as 14400.
        int seconds = (int) Math.max(1, Math.min(4 * 3600, (System.currentTimeMillis() - sessionStartMs) / 1000));
        // Cleared before sending, so a repeated end call without a new start does nothing.
        sessionStartMs = 0;
        prefs.edit().putInt("ret_total_play_sec", prefs.getInt("ret_total_play_sec", 0) + seconds).apply();
        sendEvent("SESSION_END", highestStage, 0, seconds);
        syncHabits(highestStage);
    }

    public void onRewardedAdWatched() {
        prefs.edit().putInt("ret_total_rewarded", prefs.getInt("ret_total_rewarded", 0) + 1).apply();
        sendEvent("REWARDED_AD", 0, 0, 0);
    }

    // ------------------------------------------------------------------
    // Backend sync (best-effort)
    // ------------------------------------------------------------------

    private void sendEvent(String eventType, int highestStage, int rewardCoins, int durationSec) {
        // Without an API client, events are dropped and only local counters are kept.
        if (api == null) return;
        try {
            JSONObject b = new JSONObject();
            b.put("deviceId", deviceId);
            b.put("gameSlug", GAME_SLUG);
            b.put("eventType", eventType);
            b.put("stage", highestStage);
            b.put("coins", rewardCoins);
            b.put("durationSec", durationSec);
            b.put("timezone", TimeZone.getDefault().getID());
            api.postRetentionEvent(b);
        } catch (Throwable ignored) {}
    }

    private void syncHabits(int highestStage) {
        if (api == null) return;
        try {
            JSONObject b = new JSONObject();
            b.put("deviceId", deviceId);
            b.put("gameSlug", GAME_SLUG);
            b.put("timezone", TimeZone.getDefault().getID());
            b.put("currentStreak", currentStreak);
            b.put("bestStreak", bestStreak);
            // Falls back to 1 rather than 0 when no session count is stored.
            b.put("totalSessions", prefs.getInt("ret_total_sessions", 1));
            b.put("totalPlaySeconds", prefs.getInt("ret_total_play_sec", 0));
            b.put("totalQuestsCompleted", prefs.getInt("ret_total_quests", 0));
            b.put("totalRewardedAds", prefs.getInt("ret_total_rewarded", 0));
            b.put("notifOpens", prefs.getInt("ret_notif_opens", 0));
            b.put("highestStage", highestStage);
            JSONArray hist = new JSONArray();
            // The array position equals the hour, from index 0 for midnight to 23.
            for (int h = 0; h < 24; h++) hist.put(prefs.getInt("ret_hist_" + h, 0));
            b.put("hourlyHistogram", hist);
            api.postRetentionSync(b);
        } catch (Throwable ignored) {}
    }
}
