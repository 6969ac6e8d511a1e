/*
 * Draws the settings screen and the pause overlay onto a Canvas, with sizes given in design units
 * multiplied by the scale s. Each draw method both paints its controls and repositions the shared
 * button rectangles, so anything that hit-tests those rectangles sees the bounds from the most
 * recent draw of that screen. The settings screen also computes its own shrink factor so that the
 * whole list fits above the reserved bottom area. Colours for the board and background come from
 * the immutable ThemePalette holder.
 */
package com.zentavel.brikko;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceView;

/**
 * Registered as a Choreographer frame callback, so drawing is paced by display frames rather than
 * by a separate timer.
 */
public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {

    /**
     * These rectangles are allocated once and overwritten by set() during drawing, so they double
     * as tap targets without allocating new objects per frame.
     */
    private final RectF btnSetSfx;
    private final RectF btnSetMusic;
    private final RectF btnSetHaptics;
    private final RectF btnSetPush;
    private final RectF btnSetAuth;
    private final RectF btnSetSync;
    private final RectF btnSetInvite;
    private final RectF btnSetGuide;
    private final RectF btnSetSignOut;
    /**
     * drawPauseOverlay stacks these top to bottom as resume, restart and home.
     */
    private final RectF btnModalPrimary;
    private final RectF btnModalSecondary;
    private final RectF btnModalTertiary;

    private final Paint paint;
    private final SoundEngine sound;
    private final AgsApiClient api;
    private final MonetizationManager monetization;
    private final RetentionEngine retention;

    /**
     * View size in pixels; both the centring and the settings fit calculation depend on these
     * being current before drawing.
     */
    private float viewW;
    private float viewH;

    private boolean hapticsEnabled;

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

    /**
     * Holds the colours and labels of one selectable theme; all fields are final and set only by
     * the constructor.
     */
    private static class ThemePalette {
        final String name, subtitle;
        final int bgTop, bgBot, boardBg, cellEmpty, cellStroke, accent;
        /**
         * The constructor stores the array reference as passed, so a caller that later mutates it
         * changes this palette too.
         */
        final int[] blocks;
        final int cost;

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

}
