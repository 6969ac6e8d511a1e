/*
 * Draws the game view's two modal overlays onto a Canvas: a game-over card with revive or restart
 * choices, and an ad card with a countdown and a remove-ads offer. Positions and text sizes are
 * base values multiplied by the scale s, and cards are centred using viewW and viewH. Each pass
 * reads score and revive state from engine and prices from monetization. Each pass also sets the
 * shared button RectF fields to the bounds just drawn, and empties the ones not shown, so the
 * fields always describe the current layout.
 */
package com.zentavel.brikko;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceView;

public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {

    // ── Engine ──────────────────────────────────────────────────────────
    private final BrikkoEngine engine = new BrikkoEngine();

    // ── High Scores ─────────────────────────────────────────────────────
    private int bestClassicScore = 0;

    // ── Rendering Primitives ────────────────────────────────────────────
    private final Paint paint;
    private final RectF btnModalPrimary;
    private final RectF btnModalSecondary;
    private final RectF btnModalTertiary;

    // ── Monetization ────────────────────────────────────────────────────
    private final MonetizationManager monetization;
    /**
     * Seconds left before the ad reward is ready; the ad card shows it rounded up and treats any
     * value at or below zero as ready.
     */
    private float adCountdown = 0f;
    /**
     * A value of 6 switches the ad card to its sponsored-break wording, while any other value
     * shows the rewarded-video wording.
     */
    private int adMode = 0;
    private final RectF btnAdContinue;
    private final RectF btnAdRemoveAds;

    /**
     * View size in pixels, used for the full-screen dim and for centring the cards vertically.
     */
    private float viewW, viewH;

    // ── Visual Theme System ──────────────────────────────────────────────

    private static class ThemePalette {
        final String name, subtitle;
        final int cost;
        final int bgTop, bgBot;
        final int boardBg, cellEmpty, cellStroke;
        final int accent;
        final int[] blocks;

        ThemePalette(String name, String subtitle, int cost, int bgTop, int bgBot, int boardBg, int cellEmpty, int cellStroke, int accent, int[] blocks) {
            this.name = name; this.subtitle = subtitle; this.cost = cost;
            this.bgTop = bgTop; this.bgBot = bgBot;
            this.boardBg = boardBg; this.cellEmpty = cellEmpty; this.cellStroke = cellStroke;
            this.accent = accent; this.blocks = blocks;
        }
    }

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

}
