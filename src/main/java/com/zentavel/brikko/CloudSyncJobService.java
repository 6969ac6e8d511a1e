/*
 * Sends a pending game-progress snapshot, kept in SharedPreferences, to the backend as a periodic
 * JobScheduler job that needs a network connection. schedulePeriodic registers the job unless one
 * with the same ID is pending. onStartJob checks the session and dirty flag, parses the snapshot,
 * hands it to syncGameProgress and finishes the job from that callback.
 */
package com.zentavel.brikko;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Offline-first sync için JobScheduler servisi.
 *
 * İnternet bağlantısı varken periyodik olarak bekleyen snapshot'ı buluta gönderir.
 */
public class CloudSyncJobService extends JobService {

    private static final int JOB_ID = 3008;
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private static final long PERIOD_MS = 12 * 60 * 60 * 1000L; // 12 saat

    /** Periyodik job'u planlar; aynı ID ile bekleyen job varsa tekrar planlamaz. */
    public static void schedulePeriodic(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Zaten varsa yeniden planlama
            for (JobInfo j : js.getAllPendingJobs()) {
                // Scheduling again with the same ID would replace the pending job and restart its
                // period, so an existing job is left alone.
                if (j.getId() == JOB_ID) return;
            }
            ComponentName comp = new ComponentName(ctx, CloudSyncJobService.class);
            JobInfo info = new JobInfo.Builder(JOB_ID, comp)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MS)
                .setPersisted(false)
                .build();
            js.schedule(info);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        SharedPreferences sp = getSharedPreferences("ags_brikko_v1", MODE_PRIVATE);
        AgsApiClient api = new AgsApiClient(sp);
        api.setServerUrl(GameConfig.load(this).defaultBackendUrl);
        if (!api.isOnlineSession() || !api.isCloudDirty()) {
            // Returning false tells the system no work is running, so the job ends until the next
            // period.
            return false;
        }
        String snapStr = sp.getString("ags_pending_snapshot", "");
        // An empty default means no snapshot has been stored.
        if (snapStr.isEmpty()) return false;
        try {
            JSONObject snap = new JSONObject(snapStr);
            api.syncGameProgress("brikko", snap, new AgsApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject res) {
                    jobFinished(params, false);
                }
                @Override public void onError(String msg) {
                    // Tekrar dene — JobScheduler bir sonraki denemede başlatır
                    jobFinished(params, true);
                }
            });
            // True keeps the job alive until jobFinished runs from the callback: false on success,
            // and true on error to ask for a retry.
            return true;
        } catch (Throwable e) {
            // A snapshot that fails to parse ends the job without a retry.
            return false;
        }
    }

    /**
     * True asks the system to reschedule if it stops the job mid-sync.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
