/*
 * Renders the game onto a SurfaceView in two steps per frame. update advances the timers, the
 * animated score counter, the particles, the floating texts and the ad countdown. drawCurrentFrame
 * then locks the surface canvas, paints the themed backdrop and calls one drawing routine picked
 * by the integer screen code. All layout numbers are in reference pixels for a 1080-wide canvas,
 * multiplied by s = width / 1080. Every routine shares one Paint, so each one sets the shader,
 * style, color and alpha it needs before drawing.
 */
package com.zentavel.brikko;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.List;

public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {

    /**
     * Immutable color set for one theme. Drawing code picks block colors with an index modulo
     * blocks.length, so any non-empty array works; an empty one would make that modulo throw
     * ArithmeticException.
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

        ThemePalette(String name, String subtitle, int cost, int bgTop, int bgBot, int boardBg, int cellEmpty,
                int cellStroke, int accent, int[] blocks) {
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
     * Position is in canvas pixels and velocity in pixels per second; life counts down in seconds,
     * and update drops the particle once life reaches zero or below.
     */
    private static class Particle {
        float x, y, vx, vy, life, maxLife, size;
        int color;
    }

    /**
     * Moves only vertically, at vy pixels per second, and update removes it once life runs out.
     */
    private static class FloatText {
        String text;
        float x, y, vy, life, maxLife;
        int color;
        float scale;
    }

    private final BrikkoEngine engine = new BrikkoEngine();

    // Game Navigation and Systems
    private int screen; // 0=HOME, 1=PLAY, 2=THEMES, 3=SHOP, 4=DAILY, 5=SETTINGS, 6=AD, 7=LEADERBOARD, 8=ONBOARDING, 9=STAGES
    /**
     * Used directly as an index into three-element arrays in drawOnboarding, so it must stay
     * within 0..2.
     */
    private int onboardingStep;

    /**
     * Index into THEMES, read on every frame, so it must always be a valid theme index.
     */
    private int selectedTheme;
    private final List<Particle> particles;
    private final List<FloatText> floatTexts;
    /**
     * Seconds left to run; update counts it down and clamps it at zero.
     */
    private float shakeTimer;
    /**
     * Fades at 2.8 per second in update, so a flash starting at 1.0 lasts about 0.36 s.
     */
    private float boardFlashAlpha;
    /**
     * Shown score that catches up with engine.score over a few frames instead of jumping.
     */
    private int displayScore;
    /**
     * Seconds accumulated by update; the sine-based bobbing, rotation and flashing animations all
     * read it.
     */
    private float totalTime;
    
    // Ad Reward Modal
    private float adCountdown;

    // Layout/View metrics
    private float viewW, viewH;

    // UI Rects
    private final RectF btnOnboardNext;
    private final RectF btnOnboardSkip;

    // Reusable Paint object
    private final Paint paint;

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
        if (screen == 6 && adCountdown > 0) {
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
            if (screen == 8) {
                drawOnboarding(c, theme, s);
            } else if (screen == 0) {
                drawHome(c, theme, s);
            } else if (screen == 1) {
                drawPlay(c, theme, s);
            } else if (screen == 2) {
                drawThemes(c, theme, s);
            } else if (screen == 3) {
                drawShop(c, theme, s);
            } else if (screen == 4) {
                drawDaily(c, theme, s);
            } else if (screen == 5) {
                drawSettings(c, theme, s);
            } else if (screen == 6) {
                drawAdModal(c, theme, s);
            } else if (screen == 7) {
                drawLeaderboard(c, theme, s);
            } else if (screen == 9) {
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
        if (screen == 0 || screen == 8) {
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
        String[] capturedSlides = {"DRAG, SNAP & COMBO ×10", "3 MODES & POWER BOOSTERS", "UNIFIED AGS & CLOUD SAVE"};
        String[] capturedDescs = {
            "Drag blocks onto the 8×8 board to fill lines.",
            "Play Classic, Adventure Gems & Daily Board.",
            "Earn AGS from combos, streaks & daily quests."
        };
        String[] capturedHints = {
            "Clear rows & columns together for huge combos!",
            "Use Bomb, Reroll & Cross Zap to save tight runs!",
            "Sign in with Google or Email to sync everywhere!"
        };

        // Each of the three copy lines is placed at a fixed offset below the illustration and
        // picked from its array by onboardingStep.
        drawOutlinedText(c, capturedSlides[onboardingStep], guideRect.centerX(), illRect.bottom + 72 * s, 44 * s, Color.WHITE, Paint.Align.CENTER);
        drawText(c, capturedDescs[onboardingStep], guideRect.centerX(), illRect.bottom + 134 * s, 31 * s, Color.rgb(226, 232, 240), Paint.Align.CENTER);
        drawText(c, capturedHints[onboardingStep], guideRect.centerX(), illRect.bottom + 180 * s, 31 * s, Color.rgb(186, 204, 230), Paint.Align.CENTER);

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

}
