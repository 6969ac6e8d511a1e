/*
 * Checks the reminder alarms by moving the default time zone instead of the clock. The launch
 * schedules daily repeating alarms. An alarm fired through ShadowAlarmManager posts a notification
 * only when the player has been away and the hour and per-day setting allow it. Opening the game
 * from that notification counts one open. hourNow sets the zone, and the zone is put back after
 * each test.
 */
package com.zentavel.brikko;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Reminder alarms, the notifications they post, and a launch from one. */
public class RemindersTest extends GameTestBase {
    private static final long HOUR = 3_600_000L;
    private final TimeZone zone = TimeZone.getDefault();

    @Override
    public void startGame() {
        ShadowAlarmManager.reset(); // it keeps the zone it first sees and restores it after each test
        // The launch schedules alarms from local time, so the clock must read 12:30 before
        // super.startGame runs.
        hourNow(12);
        super.startGame();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the default zone so the local clock reads hour:30 now. */
    private static void hourNow(int hour) {
        // Epoch minutes modulo 1440 give the UTC time of day; the offset to hour:30 is taken mod
        // 1440 and folded into (−720, 720]. At 23:00 UTC for hour 12: 750 − 1380 = −630, floorMod
        // gives 810, minus 1440 is −630, so GMT-10:30.
        long min = Math.floorMod(hour * 60 + 30 - System.currentTimeMillis() / 60_000L, 1440L);
        if (min > 720) min -= 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                min < 0 ? "-" : "+", Math.abs(min) / 60, Math.abs(min) % 60)));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private ScheduledAlarm alarm(int slot) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Alarms are told apart by the notif_slot extra saved in their PendingIntent.
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("notif_slot", -1) == slot) return a;
        }
        throw new AssertionError("no alarm for slot " + slot);
    }

    /** Fires the slot's alarm; returns how many notifications are now posted. */
    private int fire(int slot) {
        alarms().fireAlarm(alarm(slot));
        settle(40);
        return notifications().size();
    }

    private String title(int id) {
        return notifications().getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void alarmsAtPreferredHoursPostOnlyAwayFromPlayAndTheNotificationOpensTheGameFromAReminder() {
        List<Integer> hours = new ArrayList<>();
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.getTriggerAtMs());
            // Both launch alarms fall at :15 past the hour and repeat daily; the sorted hours must
            // be exactly 9 and 20.
            assertEquals(15, c.get(Calendar.MINUTE));
            assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
            hours.add(c.get(Calendar.HOUR_OF_DAY));
        }
        hours.sort(null);
        assertEquals(List.of(9, 20), hours);

        assertEquals(0, fire(0)); // the launch just counted as play
        // Backdating the last play by 3 h 1 min makes the player away, so slot 0 posts as id 6800
        // and slot 1 as 6801.
        prefs().edit().putLong("ret_last_played_ms", System.currentTimeMillis() - 3 * HOUR - 60_000L).commit();
        assertEquals(1, fire(0));
        assertEquals("Daily Puzzle & Streak Bonus Ready!", title(6800));
        assertEquals(2, fire(1));
        assertEquals("New Brikko Challenge · Stage 1", title(6801));
        // A claimed daily and a 4-day streak change slot 0's text; it replaces id 6800, so the
        // count stays 2.
        prefs().edit().putString("ret_daily_claimed_day", RetentionEngine.localDayKey(0)).putInt("ret_streak_cur", 4).commit();
        assertEquals(2, fire(0));
        assertEquals("Keep Your 4-Day Brikko Streak!", title(6800));

        Notification n = notifications().getNotification(6800);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        int opens = prefs().getInt("ret_notif_opens", 0);
        int sessions = prefs().getInt("ret_total_sessions", 0);
        controller.pause().stop().destroy();
        // A new activity built from the notification's intent counts one open and one session; the
        // plain restart afterwards must not count the open again.
        controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(opens + 1, prefs().getInt("ret_notif_opens", 0));
        assertEquals(sessions + 1, prefs().getInt("ret_total_sessions", 0));
        controller.pause().stop().restart().resume();
        assertEquals(opens + 1, prefs().getInt("ret_notif_opens", 0));
    }

    @Test
    public void aReminderTappedWhileInTheBackgroundCountsOnceAndTheStartAsksToPostNotifications() {
        // The first start asked for POST_NOTIFICATIONS; stopping the activity then sends the game
        // to the background before the alarm fires.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        controller.pause().stop();
        prefs().edit().putLong("ret_last_played_ms", System.currentTimeMillis() - 3 * HOUR - 60_000L).commit();
        assertEquals(1, fire(0));
        Intent open = shadowOf(notifications().getNotification(6800).contentIntent).getSavedIntent();
        int opens = prefs().getInt("ret_notif_opens", 0);
        int sessions = prefs().getInt("ret_total_sessions", 0);
        // The intent delivered to the stopped activity counts one open; a later plain restart adds
        // a session (sessions + 2) but no open.
        controller.restart().newIntent(open).resume();
        assertEquals(opens + 1, prefs().getInt("ret_notif_opens", 0));
        assertEquals(sessions + 1, prefs().getInt("ret_total_sessions", 0));
        controller.pause().stop().restart().resume();
        assertEquals(opens + 1, prefs().getInt("ret_notif_opens", 0));
        assertEquals(sessions + 2, prefs().getInt("ret_total_sessions", 0));
    }

    @Test
    public void nothingPostedAtNightOrWithRemindersOffAndBootReArmsWithoutPosting() {
        prefs().edit().putLong("ret_last_played_ms", System.currentTimeMillis() - 5 * HOUR).commit();
        // With the player 5 h away, nothing posts at 23:30 or 06:30 local, nor at 12:30 when
        // ret_notif_per_day is 0.
        hourNow(23);
        assertEquals(0, fire(0));
        hourNow(6);
        assertEquals(0, fire(0));
        hourNow(12);
        prefs().edit().putInt("ret_notif_per_day", 0).commit();
        assertEquals(0, fire(0));

        prefs().edit().putInt("ret_notif_per_day", 3).commit();
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // All alarms are cancelled, then BOOT_COMPLETED re-arms three, matching the per-day count
        // of 3, and posts nothing.
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) am.cancel(a.operation);
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(40);
        assertEquals(3, alarms().getScheduledAlarms().size());
        assertEquals(0, notifications().size());
    }
}
