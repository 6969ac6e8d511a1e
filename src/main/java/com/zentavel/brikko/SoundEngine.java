/*
 * Plays short sound effects from a SoundPool and loops one background track on a separate
 * MediaPlayer. Three volatile flags decide what is heard: muted silences effects and music, while
 * musicMuted and musicPaused affect only music. Each setter calls updateMusic, which pauses the
 * track or starts and resumes it. Effect IDs are loaded once at construction, and an ID of 0 or a
 * null pool turns each play call into a no-op. The music methods are synchronized so setters and
 * lifecycle calls don't interleave on the single player.
 */
package com.zentavel.brikko;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * Sound effects via a SoundPool of bundled raw clips, plus looping background
 * music on a separate MediaPlayer.
 */
public class SoundEngine {

    private SoundPool pool;
    private MediaPlayer bgmPlayer;
    /**
     * An ID of 0 marks a clip that was never loaded; play skips it.
     */
    private int idPickup = 0;
    private int idPlace = 0;
    private int idClear = 0;
    private int idCombo = 0;
    private int idBomb = 0;
    private int idCoin = 0;
    private int idVictory = 0;
    private int idFail = 0;
    private int idClick = 0;
    private volatile boolean muted = false;
    private volatile boolean musicMuted = false;
    private volatile boolean musicPaused = false;
    private final Context appCtx;

    public SoundEngine(Context context) {
        appCtx = context.getApplicationContext();
        initPool();
    }

    private void initPool() {
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Up to ten effects can sound at once, enough for rapid placements to overlap.
            pool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(attrs)
                    .build();
            idPickup = pool.load(appCtx, R.raw.sfx_pickup, 1);
            idPlace = pool.load(appCtx, R.raw.sfx_place, 1);
            idClear = pool.load(appCtx, R.raw.sfx_clear, 1);
            idCombo = pool.load(appCtx, R.raw.sfx_combo, 1);
            idBomb = pool.load(appCtx, R.raw.sfx_bomb, 1);
            idCoin = pool.load(appCtx, R.raw.sfx_coin, 1);
            idVictory = pool.load(appCtx, R.raw.sfx_victory, 1);
            idFail = pool.load(appCtx, R.raw.sfx_fail, 1);
            idClick = pool.load(appCtx, R.raw.sfx_click, 1);
        } catch (Throwable t) {
            // Any failure while building or loading disables all effects instead of crashing.
            pool = null;
        }
    }

    private void play(int id, float gain, float rate) {
        if (muted || pool == null || id == 0) return;
        // Both channels get the same gain, priority 1, no loop, and the rate is clamped to the 0.5
        // to 2.0 range SoundPool accepts.
        try { pool.play(id, gain, gain, 1, 0, Math.max(0.5f, Math.min(2f, rate))); }
        catch (Throwable ignored) {}
    }

    public boolean isMuted() { return muted; }
    public void setMuted(boolean m) { muted = m; updateMusic(); }
    public boolean isMusicMuted() { return musicMuted; }
    public void setMusicMuted(boolean m) { musicMuted = m; updateMusic(); }

    /** Pause/resume ONLY the background music (sfx unaffected). */
    public void setMusicPaused(boolean p) { musicPaused = p; updateMusic(); }

    private synchronized void updateMusic() {
        try {
            // Any one of the three flags pauses music; the player is kept, so resuming continues
            // the track.
            if (muted || musicMuted || musicPaused) {
                if (bgmPlayer != null && bgmPlayer.isPlaying()) bgmPlayer.pause();
            } else startMusic();
        } catch (Throwable ignored) {}
    }

    // ── background music (dedicated MediaPlayer, separate from SFX) ──────────
    public synchronized void startMusic() {
        if (muted || musicMuted || musicPaused) return;
        try {
            if (bgmPlayer == null) {
                // Created lazily on first start; create can return null, and then music stays
                // silent until a later start retries.
                bgmPlayer = MediaPlayer.create(appCtx, R.raw.bgm_brikko);
                if (bgmPlayer != null) {
                    bgmPlayer.setLooping(true);
                    // Music plays at 30% volume, below the effects' gains of 0.56 to 0.90.
                    bgmPlayer.setVolume(0.30f, 0.30f);
                    bgmPlayer.start();
                }
            } else if (!bgmPlayer.isPlaying()) {
                bgmPlayer.start();
            }
        } catch (Throwable ignored) {}
    }

    public synchronized void stopMusic() {
        try {
            if (bgmPlayer != null) {
                if (bgmPlayer.isPlaying()) bgmPlayer.stop();
                // Releasing and nulling the player means the next startMusic builds a new one from
                // the start of the track.
                bgmPlayer.release();
                bgmPlayer = null;
            }
        } catch (Throwable ignored) { bgmPlayer = null; }
    }

    /** Releases the effects pool when the owning screen is destroyed; effects are silent after. */
    public synchronized void release() {
        // Setting pool to null after release makes later effect calls return early.
        if (pool != null) pool.release();
        pool = null;
    }

    // ── special SFX events ───────────────────────────────────────────────────
    public void playPickup() {
        // Random rate jitter gives 0.98 to 1.04 so repeated pickups don't sound identical.
        play(idPickup, 0.58f, 0.98f + (float)(Math.random() * 0.06));
    }
    public void playPlace() {
        play(idPlace, 0.72f, 0.96f + (float)(Math.random() * 0.08));
    }
    public void playClear(int lines, int combo) {
        // The extra rate is capped at 0.6: 3 lines with combo 2 give 0.18 + 0.06 = 0.24, so the
        // rate is 1.19.
        float rate = 0.95f + Math.min(0.6f, (lines - 1) * 0.09f + (combo - 1) * 0.06f);
        // Multiple lines or a combo switch to the combo clip; a single plain line uses the clear
        // clip at rate 0.95.
        if (lines >= 2 || combo >= 2) play(idCombo, 0.85f, rate);
        else play(idClear, 0.78f, rate);
    }
    public void playBomb() {
        play(idBomb, 0.90f, 1.0f);
    }
    public void playCoin() {
        play(idCoin, 0.78f, 1.0f);
    }

    public void playVictory() {
        play(idVictory, 0.88f, 1.0f);
    }

    public void playFail() {
        play(idFail, 0.82f, 1.0f);
    }

    public void playClick() {
        play(idClick, 0.56f, 1.0f);
    }
}
