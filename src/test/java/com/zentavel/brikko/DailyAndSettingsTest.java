/*
 * Drives the daily screen and the settings toggles through taps on the game view, then restarts to
 * check what persisted. The daily tests set streak and quest state through preferences or the
 * RetentionEngine held by the view, and check the wallet totals. The settings test counts alarms
 * registered with the AlarmManager to follow the reminder setting through its cycle.
 */
package com.zentavel.brikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.RectF;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The daily screen (streak claim, quests) and the settings toggles, driven by taps. */
public class DailyAndSettingsTest extends GameTestBase {

    private int wallet() {
        return get(view, "walletAgs");
    }

    private void openDaily() {
        tap("btnHomeMissionStrip");
        assertEquals(BrikkoGameView.SCR_DAILY, screen());
    }

    private void tapQuest(int i) {
        RectF[] quests = get(view, "dailyQuestBtns");
        // Taps the centre of quest i's hit rect.
        tapAt(quests[i].centerX(), quests[i].centerY());
    }

    private int alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void streakClaimPaysTodaysLadderStepOnceADay() {
        tap("btnOnboardSkip");
        // Claimed yesterday on day 3 of the streak: today is day 4 of the ladder.
        prefs().edit().putInt("ret_streak_cur", 3)
                .putString("ret_last_streak_day", RetentionEngine.localDayKey(-1)).commit();
        // The restart makes the game read the streak values written directly to preferences.
        restart();
        openDaily();
        tap("btnDaily1x");
        assertEquals("+85 AGS claimed!", ShadowToast.getTextOfLatestToast());
        // Skipping onboarding leaves the wallet at 120, and day 4 of the ladder pays 85, giving
        // 205.
        assertEquals(120 + 85, wallet());
        tap("btnDaily1x");
        assertEquals(205, wallet());
        // After a restart on the same day the claim is still used up, so the claim was saved.
        restart();
        openDaily();
        tap("btnDaily1x");
        assertEquals(205, wallet());
    }

    @Test
    public void readyQuestClaimedOnceUnreadyOnesPayNothing() {
        tap("btnOnboardSkip");
        RetentionEngine retention = get(view, "retention");
        // Quest 1 is given enough progress to be ready; the 11 given to quest 0 is still short, as
        // the unclaimed check below shows.
        retention.addQuestProgress(1, 3);
        retention.addQuestProgress(0, 11);
        openDaily();
        tapQuest(1);
        assertEquals("Mission Complete: +35 AGS!", ShadowToast.getTextOfLatestToast());
        // 120 plus the 35 for the mission gives 155; the repeated tap and the unready quests add
        // nothing.
        assertEquals(155, wallet());
        tapQuest(1);
        tapQuest(0);
        tapQuest(2);
        assertEquals(155, wallet());
        assertTrue(retention.isQuestClaimed(1));
        assertFalse(retention.isQuestClaimed(0));
    }

    @Test
    public void settingsTogglesAndReminderCycleSurviveRestart() {
        tap("btnOnboardSkip");
        // Launch arms the default two reminders a day.
        assertEquals(2, alarms());
        tap("btnHomeSettings");
        assertEquals(BrikkoGameView.SCR_SETTINGS, screen());
        tap("btnSetSfx");
        tap("btnSetMusic");
        tap("btnSetHaptics");
        tap("btnSetPush");
        // Turning reminders off cancels every alarm, and turning them on again steps the count up
        // to 3.
        assertEquals(0, alarms());
        tap("btnSetPush");
        assertEquals(3, alarms());

        restart();
        SoundEngine sound = get(view, "sound");
        assertTrue(sound.isMuted());
        assertTrue(sound.isMusicMuted());
        assertFalse(get(view, "hapticsEnabled"));
        assertEquals(3, prefs().getInt("ret_notif_per_day", -1));
        assertEquals(3, alarms());
        // The cycle wraps back to two.
        tap("btnHomeSettings");
        tap("btnSetPush");
        // One more tap moves the count from 3 back to 2 alarms.
        assertEquals(2, alarms());
    }
}
