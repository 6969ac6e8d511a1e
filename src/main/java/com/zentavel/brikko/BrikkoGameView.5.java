/*
 * Draws one frame of the in-game screen of a block-placement puzzle played on an 8×8 grid.
 * drawPlay lays the screen out from the view size, then draws it in order: the top HUD buttons,
 * the ad banner, the score or goal header, the board, the drag preview, the three-slot tray, the
 * booster row, the dragged piece, particles and floating texts, and then at most one modal
 * overlay. Board geometry and every button and tray rectangle are rebuilt on each call and kept in
 * fields, so their latest positions outlast the draw call. The animation fields (shake, flash,
 * combo pulse, particle life) are only read here and scale alpha, size or offset.
 */
package com.zentavel.brikko;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceView;
import java.util.List;
import java.util.Locale;

/**
 * Canvas renderer for the Brikko game, driven by Choreographer frame callbacks.
 */
public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {

    /**
     * Board geometry is recomputed by drawPlay on every frame, and cellSize is always boardSize /
     * 8.
     */
    private float boardLeft;
    private float boardSize;
    private float boardTop;
    private float cellSize;
    private final BrikkoEngine engine = new BrikkoEngine();
    /**
     * Drives the combo label pulse through sin(totalTime * 10).
     */
    private float totalTime;
    private boolean paused;
    /**
     * The shown code treats 1 as the armed bomb and 2 as the armed zap. Any non-zero value turns
     * the board rim gold.
     */
    private int activeBoosterMode;
    private int walletAgs;
    private int bestClassicScore;
    /**
     * While shakeTimer is positive, the play layer is shifted by a random offset of up to
     * shakeStrength * u on each axis.
     */
    private float shakeTimer;
    private float shakeStrength;
    /**
     * Expected in 0..1. It is multiplied by 145 to give the alpha of the white board flash.
     */
    private float boardFlashAlpha;
    /**
     * The header prints this value, not a score read from the engine.
     */
    private int displayScore;
    private final List<Particle> particles;
    private final List<FloatText> floatTexts;
    /**
     * Index into engine.tray. A negative value means no piece is being dragged.
     */
    private int dragTrayIdx;
    private float dragScreenX;
    private float dragScreenY;
    /**
     * Grid origin of the dragged piece. The preview and the line highlights are drawn only while
     * snapValid is true.
     */
    private int snapRow;
    private int snapCol;
    private boolean snapValid;
    /**
     * One flag per board row (and per column below), indexed 0..7. A flagged line is tinted gold
     * while the snap is valid.
     */
    private final boolean[] previewRows;
    private final boolean[] previewCols;
    private float viewW;
    private float viewH;
    /**
     * Three slot rectangles, set again on every frame by the tray loop.
     */
    private final RectF[] traySlots;
    private final RectF btnGameHome;
    private final RectF btnGameRestart;
    private final RectF btnGameCoins;
    private final RectF btnGamePause;
    private final RectF btnBoostBomb;
    private final RectF btnBoostReroll;
    private final RectF btnBoostZap;
    /**
     * Set to empty when ads are removed, so it keeps a zero-area rectangle.
     */
    private final RectF btnGameAdBanner;
    private final Paint paint;
    private final Paint strokePaint;
    /**
     * Scratch rectangle shared by the rim, the cells and the preview. Each use sets it again
     * before drawing.
     */
    private final RectF tmpRect;
    private final MonetizationManager monetization;

    /**
     * Block colours are picked as blocks[(colorIdx - 1) % blocks.length], so colour indexes start
     * at 1.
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

        ThemePalette(String name, String subtitle, int cost, int bgTop, int bgBot, int boardBg,
                     int cellEmpty, int cellStroke, int accent, int[] blocks) {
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

    /**
     * Drawn as a rounded square whose alpha falls with life / maxLife.
     */
    private static class Particle {
        float x, y, vx, vy;
        float life, maxLife;
        int color;
        float size;
    }

    /**
     * Alpha fades with life / maxLife, and the text size is scale * 48u.
     */
    private static class FloatText {
        float x, y, vy;
        String text;
        int color;
        float life, maxLife;
        float scale;
    }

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

}
