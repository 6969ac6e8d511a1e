/*
 * Posts reminder notifications when alarms fire and re-arms those alarms after a reboot or clock
 * change. All state comes from the SharedPreferences file ags_brikko_v1, read with the same ret_
 * keys RetentionEngine writes, so the receiver works without the engine in memory. scheduleAll
 * maps the reminders-per-day setting onto up to three daily alarms at a quarter past the preferred
 * hours, each identified by request code 6800 plus its slot. The same code becomes the
 * notification ID, so a slot's new reminder replaces its previous one. onReceive filters each
 * alarm by the setting, recent play and quiet hours before choosing text by slot.
 */
package com.zentavel.brikko;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/**
 * Locally scheduled reminders. When an AlarmManager alarm fires it posts a
 * notification; on boot / time change it re-arms the RTC_WAKEUP alarms.
 */
public class RetentionNotificationReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "ags_brikko_retention";
    /**
     * Slot alarms and their notifications use request codes 6800, 6801 and 6802.
     */
    private static final int BASE_REQ_CODE = 6800;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is treated as an alarm with slot 0.
        String action = intent != null ? intent.getAction() : null;
        SharedPreferences prefs = context.getSharedPreferences("ags_brikko_v1", Context.MODE_PRIVATE);
        int notifPerDay = prefs.getInt("ret_notif_per_day", 2);
        int[] preferredHours = {
                prefs.getInt("ret_pref_h0", 9),
                prefs.getInt("ret_pref_h1", 14),
                prefs.getInt("ret_pref_h2", 20)
        };
        // Stage is at least 1 so the challenge title never shows stage 0.
        int highestStage = Math.max(1, prefs.getInt("adv_stage", 1));
        int currentStreak = prefs.getInt("ret_streak_cur", 0);
        // Same test as isDailyRewardAvailable, computed from stored preferences.
        boolean dailyAvail = !RetentionEngine.localDayKey(0).equals(prefs.getString("ret_daily_claimed_day", ""));

        // System broadcasts can clear or shift alarms, so all slots are re-armed and nothing is
        // posted.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)) {
            scheduleAll(context, notifPerDay, preferredHours, highestStage, currentStreak, dailyAvail);
            return;
        }

        // Reminders disabled, or the player played recently, or it is an inappropriate hour.
        if (notifPerDay <= 0) return;
        long lastPlayed = prefs.getLong("ret_last_played_ms", 0L);
        // Skips the reminder when the last session started under three hours ago (10,800,000 ms).
        if (System.currentTimeMillis() - lastPlayed < 3L * 60L * 60L * 1000L) return;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Quiet hours run from 22:00 up to 07:00 local time.
        if (hour >= 22 || hour < 7) return;

        int slot = intent != null ? intent.getIntExtra("notif_slot", 0) : 0;
        String title;
        String body;
        // Slot 0 always carries the streak message; with the daily claim taken, the title shows
        // the streak, at least 1.
        if (slot == 0) {
            if (dailyAvail) {
                title = "Daily Puzzle & Streak Bonus Ready!";
                body = "Today's global Brikko board is live — clear lines & claim up to +250 AGS!";
            } else {
                title = "Keep Your " + Math.max(1, currentStreak) + "-Day Brikko Streak!";
                body = "Today's global Brikko board is live — clear lines & claim up to +250 AGS!";
            }
        } else {
            title = "New Brikko Challenge · Stage " + highestStage;
            body = "Relax with a 2-minute combo run and beat your personal best!";
        }
        // Notification ID equals the alarm's request code, so each slot keeps one visible
        // reminder.
        showNotification(context, BASE_REQ_CODE + slot, title, body);
    }

    /** (Re)registers repeating alarms for the current notification slots. */
    public static void scheduleAll(Context context, int notifPerDay, int[] preferredHours,
                                   int highestStage, int currentStreak, boolean dailyAvail) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        int[] slotHours;
        // Two per day uses the first and third preferred hours (9 and 20 by default); any other
        // positive value uses all three.
        if (notifPerDay <= 0) slotHours = new int[]{};
        else if (notifPerDay == 2) slotHours = new int[]{preferredHours[0], preferredHours[2]};
        else slotHours = new int[]{preferredHours[0], preferredHours[1], preferredHours[2]};

        for (int slot = 0; slot < 3; slot++) {
            Intent ai = new Intent(context, RetentionNotificationReceiver.class);
            ai.putExtra("notif_slot", slot);
            // A PendingIntent with the same request code and target matches the alarm armed
            // earlier, so it can be updated or cancelled.
            PendingIntent pi = PendingIntent.getBroadcast(context, BASE_REQ_CODE + slot, ai,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Slots beyond the active count are cancelled, so lowering the frequency removes
            // alarms armed earlier.
            if (slot >= slotHours.length) {
                am.cancel(pi);
                continue;
            }
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, slotHours[slot]);
            c.set(Calendar.MINUTE, 15);
            c.set(Calendar.SECOND, 0);
            // Times already past or within the next minute move to tomorrow: at 14:20, a 14:15
            // slot is armed for 14:15 the next day.
            if (c.getTimeInMillis() <= System.currentTimeMillis() + 60_000L) {
                c.add(Calendar.DAY_OF_YEAR, 1);
            }
            try {
                // Inexact repeating lets the system batch the alarm; it then recurs roughly once a
                // day.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pi);
            } catch (Throwable ignored) {}
        }
    }

    private void showNotification(Context context, int reqCode, String title, String body) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again leaves it in place, so this runs on every
            // notification from API 26 on.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Brikko Daily Puzzles",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The extra marks the launch as coming from a reminder, and the flags start a task from
        // this receiver context while clearing activities above the main one.
        Intent launch = new Intent(context, MainActivity.class);
        launch.putExtra("ags_from_notif", true);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, reqCode, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(context, CHANNEL_ID);
        } else {
            b = new Notification.Builder(context);
        }
        b.setContentTitle(title).setContentText(body)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pi);
        // Posting errors are swallowed so a failed notification cannot crash the receiver.
        try { nm.notify(reqCode, b.build()); } catch (Throwable ignored) {}
    }
}
