/*
 * Draws the home screen of a block puzzle game onto a Canvas and lays out every tappable control
 * as it draws. Each control's bounds are written into a final RectF field, so after a draw the
 * fields hold that frame's layout. drawHome reads the view's own state (wallet, best score, stage,
 * daily result, player of the day) and asks the API client, monetization manager and retention
 * engine for login, ad-removal, streak and reward state. All sizes come from a scale factor and
 * the view size. A top-bar factor shrinks the fixed rows on short screens, and a fit factor
 * shrinks the middle column so it fits between them. The shared Paint objects are changed by each
 * step, so every step sets the style and colour it needs before drawing.
 */
package com.zentavel.brikko;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.SurfaceView;
import java.util.Locale;

/**
 * Keeps the player state shown on the home screen, one reusable rectangle per home control, and
 * the drawing tools those controls share; the rectangles are changed in place on each draw, never
 * replaced.
 */
public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {

    /**
     * Animation clock: drawHome passes it through sine waves at rates 3.2 and 2.4 to drive the
     * flash-card colour pulse and the logo bob.
     */
    private float totalTime;
    /**
     * Shown on the coin card as "<n> AGS".
     */
    private int walletAgs;
    /**
     * Shown on the best-score badge; the classic hint shows it only once it reaches 1000.
     */
    private int bestClassicScore;
    /**
     * Past 30 the badge shows an infinity mark instead of "/ 30+", and the badge colour switches
     * from orange to yellow.
     */
    private int adventureStage;
    private int dailyWins;
    /**
     * The daily puzzle counts as cleared only while this equals today's key from
     * RetentionEngine.localDayKey(0).
     */
    private String dailyClearedKey;
    /**
     * The name is cut to 11 characters and the message to 32 on the flash card.
     */
    private String potdName;
    private int potdScore;
    private String potdMsg;
    /**
     * View size in pixels; every horizontal position is measured from viewW and the bottom rows
     * from viewH.
     */
    private float viewW;
    private float viewH;
    /**
     * Bounds of the home controls, rewritten on every drawHome call; btnHomeAdBanner is emptied
     * when ads are removed.
     */
    private final RectF btnHomeProfile;
    private final RectF btnHomeRank;
    private final RectF btnHomeGuide;
    private final RectF btnHomeChampFlash;
    private final RectF btnHomeCoins;
    private final RectF btnHomeSettings;
    private final RectF btnPlayClassic;
    private final RectF btnPlayAdventure;
    private final RectF btnHomeAdvStat;
    private final RectF btnHomeAdvMap;
    private final RectF btnPlayDaily;
    private final RectF btnHomeMissionStrip;
    private final RectF btnHomeAdBanner;

    // bottom nav: Themes | Store | Daily | Cloud
    private final RectF[] navTabs;
    /**
     * Shared fill paint; its style, colour, alpha and shader carry over between draw steps, so
     * each step resets the ones it relies on.
     */
    private final Paint paint;
    private final Paint strokePaint;
    /**
     * Reused for the logo's rounded clip; it is reset before each use so old shapes do not pile
     * up.
     */
    private final Path clipPath;
    private final GameConfig config;
    private final AgsApiClient api;
    private final MonetizationManager monetization;
    private final RetentionEngine retention;

    /**
     * When null, drawHome skips the logo, glow and border but keeps their space in the layout.
     */
    private Bitmap bmpLogo; // AGS / Brikko brand artwork shown on the home hero

    /**
     * An immutable colour set for one theme, with a display name, subtitle, unlock cost,
     * background gradient ends, board and cell colours, an accent and the block colours.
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

    // ---------------- HOME SCREEN ----------------
    private void drawHome(Canvas canvas, ThemePalette palette, float scale) {
        // the top bar shrinks on short screens
        float topScale = Math.min(1.0F, this.viewH / 1920.0F);
        // Widths and horizontal offsets scale by scale alone, while the top-bar and bottom-nav
        // heights also scale by topScale. Example: viewH 1440 gives topScale 0.75, and any height
        // of 1920 or more gives 1.
        float margin = scale * 40.0F;
        // Top bar runs from 50 to 144 design units down; at scale 1 and topScale 0.75 that is 37.5
        // to 108 px.
        float topBarTop = 50.0F * scale * topScale;
        float topBarBottom = topBarTop + 94.0F * scale * topScale;

        // Profile / sign-in pill
        btnHomeProfile.set(margin, topBarTop, 286.0F * scale + margin, topBarBottom);
        // Green gradient when logged in, blue when not; the label below follows the same check.
        int profileTop = api.isLoggedIn() ? Color.rgb(16, 185, 129) : Color.rgb(37, 99, 235);
        int profileBottom = api.isLoggedIn() ? Color.rgb(5, 150, 105) : Color.rgb(29, 78, 216);
        float size28 = scale * 28.0F;
        float pillRadius = size28 * topScale;
        drawGlossyPill(canvas, btnHomeProfile, profileTop, profileBottom, pillRadius);
        // Username is cut to 9 characters so it fits the 286-unit pill.
        String profileLabel = api.isLoggedIn() ? "\u25cf " + truncate(api.getUsername(), 9) : "SIGN IN";
        float gap12 = scale * 12.0F;
        float topBarTextDrop = gap12 * topScale;
        float size34 = scale * 34.0F;
        float topBarTextSize = size34 * topScale;
        drawOutlinedText(canvas, profileLabel, btnHomeProfile.centerX(), btnHomeProfile.centerY() + topBarTextDrop,
                topBarTextSize, -1, Paint.Align.CENTER);

        // Settings cog
        btnHomeSettings.set(viewW - margin - 108.0F * scale, topBarTop, viewW - margin, topBarBottom);
        float size26 = scale * 26.0F;
        float cardRadius = size26 * topScale;
        drawStyledCard(canvas, btnHomeSettings, Color.rgb(120, 138, 164), cardRadius, scale);
        float size54 = scale * 54.0F;
        drawOutlinedText(canvas, "\u2699", btnHomeSettings.centerX(),
                btnHomeSettings.centerY() + 19.0F * scale * topScale, size54 * topScale, -1, Paint.Align.CENTER);

        // Wallet balance with a "+" top-up badge
        float gap18 = scale * 18.0F;
        // Coin card sits 18 units left of the cog and is 332 units wide, so it moves with the cog
        // when the width changes.
        btnHomeCoins.set(btnHomeSettings.left - gap18 - 332.0F * scale, topBarTop, btnHomeSettings.left - gap18,
                topBarBottom);
        float size46 = scale * 46.0F;
        float coinCardRadius = size46 * topScale;
        drawStyledCard(canvas, btnHomeCoins, Color.rgb(250, 204, 21), coinCardRadius, scale);
        // The coin's radius reuses pillRadius (28 units × topScale).
        CoinArtRenderer.drawAgsCoin(canvas, btnHomeCoins.left + size46, btnHomeCoins.centerY(), pillRadius);
        String walletLabel = walletAgs + " AGS";
        float shift6 = scale * 6.0F;
        drawOutlinedText(canvas, walletLabel, btnHomeCoins.centerX() + shift6, btnHomeCoins.centerY() + topBarTextDrop,
                topBarTextSize, Color.rgb(254, 240, 138), Paint.Align.CENTER);
        // Reset here because earlier helpers may have left another style or colour on the shared
        // paint.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(16, 185, 129));
        float size38 = scale * 38.0F;
        // Draws the "+" top-up badge, a circle centred 38 units in from the card's right edge with
        // radius 26 × topScale.
        canvas.drawCircle(btnHomeCoins.right - size38, btnHomeCoins.centerY(), cardRadius, paint);
        drawOutlinedText(canvas, "+", btnHomeCoins.right - size38, btnHomeCoins.centerY() + 13.0F * scale * topScale,
                size38 * topScale, -1, Paint.Align.CENTER);

        // Champion ranking pill and guide pill
        float rowTop = topBarBottom + 14.0F * scale * topScale;
        float size306 = scale * 306.0F;
        float rowBottom = rowTop + 82.0F * scale * topScale;
        btnHomeRank.set(margin, rowTop, margin + size306, rowBottom);
        drawGlossyPill(canvas, btnHomeRank, Color.rgb(245, 158, 11), Color.rgb(161, 72, 10), cardRadius);
        float size48 = scale * 48.0F;
        float shift2 = scale * 2.0F;
        drawKingCrown(canvas, btnHomeRank.left + size48, btnHomeRank.centerY() + shift2, cardRadius);
        float size24 = scale * 24.0F;
        float size11 = scale * 11.0F;
        float rowTextDrop = size11 * topScale;
        float size32 = scale * 32.0F;
        float rowTextSize = size32 * topScale;
        drawOutlinedText(canvas, "CHAMPION", btnHomeRank.centerX() + size24, btnHomeRank.centerY() + rowTextDrop,
                rowTextSize, Color.rgb(254, 249, 195), Paint.Align.CENTER);
        // Guide pill is right-aligned and 258 units wide, mirroring the rank pill on the left.
        btnHomeGuide.set(viewW - margin - 258.0F * scale, rowTop, viewW - margin, rowBottom);
        drawGlossyPill(canvas, btnHomeGuide, Color.rgb(14, 165, 233), Color.rgb(3, 105, 161), cardRadius);
        float size33 = scale * 33.0F;
        drawOutlinedText(canvas, "? GUIDE", btnHomeGuide.centerX(), btnHomeGuide.centerY() + rowTextDrop,
                size33 * topScale, -1, Paint.Align.CENTER);

        // Ad banner at the bottom (hidden once ads are removed)
        float bannerHeight = monetization.areAdsRemoved() ? 0.0F : 112.0F * scale * topScale;
        float size16 = scale * 16.0F;
        float bottomGap = size16 * topScale;
        float bannerTop = this.viewH - bottomGap - bannerHeight;
        if (!monetization.areAdsRemoved()) {
            btnHomeAdBanner.set(margin, bannerTop, viewW - margin, bannerHeight + bannerTop);
            float bannerRadius = 22.0F * scale * topScale;
            drawStyledCard(canvas, btnHomeAdBanner, Color.rgb(71, 85, 105), bannerRadius, scale);
            float adInset = scale * 20.0F;
            // The AD tag is 2 × bannerRadius tall, centred on the banner, and spans from 20 to 98
            // units in from its left edge.
            RectF adTag = new RectF(btnHomeAdBanner.left + adInset, btnHomeAdBanner.centerY() - bannerRadius,
                    btnHomeAdBanner.left + 98.0F * scale, btnHomeAdBanner.centerY() + bannerRadius);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(245, 158, 11));
            float tagRadius = 10.0F * scale;
            canvas.drawRoundRect(adTag, tagRadius, tagRadius, paint);
            // The tag's text size reuses cardRadius (26 × topScale units).
            drawText(canvas, "AD", adTag.centerX(), adTag.centerY() + tagRadius * topScale, cardRadius,
                    Color.rgb(15, 23, 42), Paint.Align.CENTER);
            drawText(canvas, "Go Ad-Free + 300 AGS", adTag.right + gap18, btnHomeAdBanner.centerY() + rowTextDrop,
                    31.0F * scale * topScale, -1, Paint.Align.LEFT);
            // The VIP pill is 2 × rowTextSize tall and ends 18 units in from the banner's right
            // edge.
            RectF vipPill = new RectF(btnHomeAdBanner.right - 178.0F * scale, btnHomeAdBanner.centerY() - rowTextSize,
                    btnHomeAdBanner.right - gap18, btnHomeAdBanner.centerY() + rowTextSize);
            drawGlossyPill(canvas, vipPill, Color.rgb(139, 92, 246), Color.rgb(88, 28, 135), adInset);
            drawOutlinedText(canvas, "VIP \u25b8", vipPill.centerX(), vipPill.centerY() + rowTextDrop,
                    30.0F * scale * topScale, -1, Paint.Align.CENTER);
        } else {
            // Empties the rectangle so it no longer holds the bounds from a frame that showed the
            // banner.
            btnHomeAdBanner.setEmpty();
        }

        // Fit the middle content between the top rows and the bottom nav
        float navHeight = 144.0F * scale * topScale;
        // The nav sits on top of the banner with a bottomGap spacing, or 10 units above the screen
        // bottom margin when there is no banner.
        float navTop = bannerTop - (monetization.areAdsRemoved() ? scale * 10.0F : bottomGap) - navHeight;
        // Space for the middle column between the second row and the nav, never less than 700
        // units even if that overlaps on very short screens.
        float contentHeight = Math.max(700.0F * scale, navTop - gap18 * topScale - rowBottom);
        // Shrinks the middle column only when it is shorter than 1520 units. Example: scale 1 and
        // contentHeight 1216 give fit 0.8; taller content keeps fit at 1.
        float fit = Math.min(1.0F, contentHeight / (1520.0F * scale));
        float flashHeight = 114.0F * scale * fit;
        float logoSize = 212.0F * scale * fit;
        float titleBlockHeight = 126.0F * scale * fit;
        float statHeight = 112.0F * scale * fit;
        float classicHeight = 186.0F * scale * fit;
        float modeHeight = size306 * fit;
        float missionHeight = 152.0F * scale * fit;
        float size22 = scale * 22.0F;
        float sectionGap = size22 * fit;
        // The fixed blocks add up to 1296 units × fit, so spare is the leftover height. Example:
        // scale 1 and contentHeight 1520 give fit 1 and spare 224.
        float spare = Math.max(0.0F, contentHeight - flashHeight - (logoSize + titleBlockHeight + sectionGap
                + statHeight + sectionGap + classicHeight + sectionGap + modeHeight + sectionGap + missionHeight));
        float size36 = scale * 36.0F;
        float size36Fit = size36 * fit;
        // The gap above the flash card plus the gap between it and the logo equals the larger of
        // 36 × fit and 54% of spare. Example: spare 224 gives 120.96, so logoTop = rowBottom +
        // 120.96 + 114.
        float logoTop = rowBottom + (Math.max(size36Fit, spare * 0.54F) + flashHeight);
        // Centres the flash card in the space above the logo. With the example above, flashTop =
        // rowBottom + 60.48, leaving 60.48 above and below it.
        float flashTop = (logoTop - rowBottom - flashHeight) * 0.5F + rowBottom;

        // Player-of-the-day flash card with a pulsing frame
        btnHomeChampFlash.set(margin, flashTop, viewW - margin, flashHeight + flashTop);
        // pulse moves between 0 and 1.
        float pulse = (float) Math.sin(totalTime * 3.2F) * 0.5F + 0.5F;
        // Green moves between 188 and 222 and blue between 21 and 76, so the frame pulses between
        // amber and pale yellow.
        int flashColor = Color.rgb(250, (int) (34.0F * pulse + 188.0F), (int) (pulse * 55.0F + 21.0F));
        float flashTextSize = size26 * fit;
        // The flash text size also serves as the card's corner radius.
        drawStyledCard(canvas, btnHomeChampFlash, flashColor, flashTextSize, scale);
        float size30 = scale * 30.0F;
        float crownSize = size30 * fit;
        drawKingCrown(canvas, btnHomeChampFlash.left + 52.0F * scale, btnHomeChampFlash.centerY() + shift2, crownSize);
        String potdLine = "PLAYER OF THE DAY \u00b7 " + truncate(potdName, 11) + " \u00b7 " + potdScore;
        float size98 = scale * 98.0F;
        float potdHeadSize = 29.0F * scale * fit;
        drawOutlinedText(canvas, potdLine, btnHomeChampFlash.left + size98, btnHomeChampFlash.top + size48 * fit,
                potdHeadSize, Color.rgb(253, 224, 71), Paint.Align.LEFT);
        String potdQuote = "\"" + truncate(potdMsg, 32) + "\"";
        float size20 = scale * 20.0F;
        float bottomInset = size20 * fit;
        drawText(canvas, potdQuote, btnHomeChampFlash.left + size98, btnHomeChampFlash.bottom - bottomInset,
                flashTextSize, Color.rgb(226, 232, 240), Paint.Align.LEFT);
        // The TOP 10 pill is 2 × potdHeadSize tall, centred on the card, with its right edge 18
        // units in.
        RectF topTenPill = new RectF(btnHomeChampFlash.right - 172.0F * scale,
                btnHomeChampFlash.centerY() - potdHeadSize, btnHomeChampFlash.right - gap18,
                btnHomeChampFlash.centerY() + potdHeadSize);
        drawGlossyPill(canvas, topTenPill, Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), gap18);
        float pillTextDrop = 10.0F * scale * fit;
        drawOutlinedText(canvas, "TOP 10 \u25b8", topTenPill.centerX(), topTenPill.centerY() + pillTextDrop,
                flashTextSize, -1, Paint.Align.CENTER);

        // Floating logo with a soft glow and rounded clip
        float bob = (float) Math.sin(totalTime * 2.4F) * 6.0F * scale * fit;
        if (bmpLogo != null) {
            float halfLogo = logoSize * 0.5F;
            RectF logoRect = new RectF(viewW * 0.5F - halfLogo, logoTop + bob, viewW * 0.5F + halfLogo,
                    logoTop + logoSize + bob);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-1);
            paint.setAlpha(255);
            float glowRadius = 0.8F * logoSize;
            // A white fill under a radial gradient gives a soft blue glow that fades to
            // transparent at 0.8 × logoSize from the logo centre.
            paint.setShader(new RadialGradient(logoRect.centerX(), logoRect.centerY(), glowRadius,
                    Color.argb(95, 56, 189, 248), Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP));
            canvas.drawCircle(logoRect.centerX(), logoRect.centerY(), glowRadius, paint);
            // Cleared at once, otherwise every later fill on the shared paint would use the
            // gradient.
            paint.setShader(null);
            // save/restore keeps the rounded clip to the bitmap draw, so later drawing is not
            // clipped.
            canvas.save();
            clipPath.reset();
            float logoCorner = 44.0F * scale * fit;
            clipPath.addRoundRect(logoRect, logoCorner, logoCorner, Path.Direction.CW);
            canvas.clipPath(clipPath);
            // A null source rectangle draws the whole bitmap scaled into logoRect.
            canvas.drawBitmap(bmpLogo, null, logoRect, paint);
            canvas.restore();
            // The border is drawn after restore so the stroke is not clipped to the rounded
            // rectangle.
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(4.5F * scale);
            strokePaint.setColor(Color.argb(165, 125, 211, 252));
            canvas.drawRoundRect(logoRect, logoCorner, logoCorner, strokePaint);
        }

        // Title and tagline
        float logoBottom = logoTop + logoSize;
        float titleY = logoBottom + 78.0F * scale * fit;
        drawOutlinedText(canvas, "BRIKKO", viewW * 0.5F, titleY, 92.0F * scale * fit, -1, Paint.Align.CENTER);
        drawText(canvas, "SNAP \u00b7 COMBO \u00b7 MASTER THE 8\u00d78 BOARD", viewW * 0.5F,
                titleY + 42.0F * scale * fit, 27.0F * scale * fit, Color.rgb(125, 211, 252), Paint.Align.CENTER);

        // Stat badges: best score, adventure progress, daily wins
        float statTop = logoBottom + titleBlockHeight + sectionGap;
        float doubleMargin = margin * 2.0F;
        // Three badges share the width minus two 12-unit gaps. Example: viewW 1080 at scale 1
        // gives (1080 − 80 − 24) / 3 ≈ 325.3 px each.
        float statWidth = (viewW - doubleMargin - size24) / 3.0F;
        float statRight = margin + statWidth;
        float statBottom = statTop + statHeight;
        drawStatBadge(canvas, new RectF(margin, statTop, statRight, statBottom), "BEST SCORE",
                String.valueOf(bestClassicScore), Color.rgb(253, 224, 71), scale);
        // The middle badge runs from one gap after the first badge to margin + 2 × statWidth +
        // gap.
        btnHomeAdvStat.set(statRight + gap12, statTop, statWidth * 2.0F + margin + gap12, statBottom);
        String stageLabel = "STAGE " + adventureStage + (adventureStage > 30 ? " \u221e" : " / 30+");
        drawStatBadge(canvas, btnHomeAdvStat, "ADVENTURE \u00b7 MAP", stageLabel,
                adventureStage > 30 ? Color.rgb(250, 204, 21) : Color.rgb(251, 146, 60), scale);
        // The third badge starts after two badge-and-gap steps and ends at the right margin, which
        // absorbs rounding differences.
        drawStatBadge(canvas, new RectF(margin + (statWidth + gap12) * 2.0F, statTop, viewW - margin, statBottom),
                "DAILY WINS", "\ud83c\udfc6 " + dailyWins, Color.rgb(192, 132, 252), scale);

        // Classic play button
        float classicTop = statBottom + sectionGap;
        btnPlayClassic.set(margin, classicTop, viewW - margin, classicTop + classicHeight);
        draw3DGameButton(canvas, btnPlayClassic, Color.rgb(20, 212, 148), Color.rgb(5, 140, 118),
                Color.rgb(4, 96, 82), size32, scale);
        drawOutlinedText(canvas, "\u25b6  PLAY CLASSIC", btnPlayClassic.centerX(), btnPlayClassic.centerY() - shift6,
                56.0F * scale * fit, -1, Paint.Align.CENTER);
        // The target shown is the best score, but never less than 1000.
        String classicHint = "Endless 8\u00d78 Combo Rush \u00b7 Beat " + Math.max(1000, bestClassicScore);
        float buttonTextSize = size28 * fit;
        drawText(canvas, classicHint, btnPlayClassic.centerX(), btnPlayClassic.centerY() + 44.0F * scale * fit,
                buttonTextSize, Color.rgb(209, 250, 229), Paint.Align.CENTER);

        // Adventure button (left half)
        float modeTop = btnPlayClassic.bottom + sectionGap;
        // The adventure and daily buttons split the width equally around a 22-unit gap.
        float modeWidth = (viewW - doubleMargin - size22) * 0.5F;
        // The stage definition provides the title text and whether the current stage is infinite,
        // which picks the icon and pill label.
        BrikkoEngine.StageDef stageDef = BrikkoEngine.getStageDef(adventureStage);
        float adventureRight = margin + modeWidth;
        float modeBottom = modeTop + modeHeight;
        btnPlayAdventure.set(margin, modeTop, adventureRight, modeBottom);
        draw3DGameButton(canvas, btnPlayAdventure, Color.rgb(245, 168, 24), Color.rgb(202, 102, 8),
                Color.rgb(142, 66, 6), size30, scale);
        float size196 = scale * 196.0F;
        // The STAGES pill is fixed to the adventure button's top right, from 196 to 16 units in
        // from its right edge.
        btnHomeAdvMap.set(btnPlayAdventure.right - size196, btnPlayAdventure.top + size16 * fit,
                btnPlayAdventure.right - size16, btnPlayAdventure.top + 66.0F * scale * fit);
        drawGlossyPill(canvas, btnHomeAdvMap, Color.rgb(120, 53, 15), Color.rgb(84, 34, 8), gap18 * fit);
        drawOutlinedText(canvas, "STAGES 30+\u221e", btnHomeAdvMap.centerX(),
                btnHomeAdvMap.centerY() + 9.0F * scale * fit, sectionGap, Color.rgb(254, 240, 138), Paint.Align.CENTER);
        String stageIcon = stageDef.isInfinite ? "\u221e" : "\u25c6";
        float iconSize = size54 * fit;
        drawOutlinedText(canvas, stageIcon, btnPlayAdventure.left + 64.0F * scale,
                btnPlayAdventure.top + 0.25F * modeHeight, iconSize, Color.rgb(254, 249, 195), Paint.Align.CENTER);
        float modeTitleOffset = modeHeight * 0.48F;
        drawOutlinedText(canvas, "ADVENTURE", btnPlayAdventure.centerX(), btnPlayAdventure.top + modeTitleOffset,
                margin * fit, -1, Paint.Align.CENTER);
        // The stage line is cut to 23 characters after the title is upper-cased.
        String stageTitle = truncate(stageDef.isInfinite
                ? "STAGE " + adventureStage + " \u221e \u00b7 " + stageDef.title.toUpperCase(Locale.US)
                : "STAGE " + adventureStage + " \u00b7 " + stageDef.title.toUpperCase(Locale.US), 23);
        float modeSubOffset = modeHeight * 0.64F;
        drawText(canvas, stageTitle, btnPlayAdventure.centerX(), btnPlayAdventure.top + modeSubOffset, size24 * fit,
                Color.rgb(255, 247, 214), Paint.Align.CENTER);
        float pillTopOffset = 74.0F * scale * fit;
        // The play pill is inset 34 units from each side and spans from 74 × fit to 20 × fit units
        // above the button's bottom.
        RectF adventurePill = new RectF(btnPlayAdventure.left + size34, btnPlayAdventure.bottom - pillTopOffset,
                btnPlayAdventure.right - size34, btnPlayAdventure.bottom - bottomInset);
        drawGlossyPill(canvas, adventurePill, Color.rgb(120, 53, 15), Color.rgb(84, 34, 8), size22);
        drawOutlinedText(canvas, stageDef.isInfinite ? "PLAY INFINITE \u25b6" : "PLAY STAGE \u25b6",
                adventurePill.centerX(), adventurePill.centerY() + pillTextDrop, buttonTextSize, -1,
                Paint.Align.CENTER);

        // Daily puzzle button (right half)
        btnPlayDaily.set(adventureRight + size22, modeTop, viewW - margin, modeBottom);
        draw3DGameButton(canvas, btnPlayDaily, Color.rgb(149, 102, 255), Color.rgb(88, 62, 218),
                Color.rgb(55, 38, 156), size30, scale);
        // Compared against today's key, so a clear from an earlier day shows as not cleared.
        boolean dailyCleared = RetentionEngine.localDayKey(0).equals(dailyClearedKey);
        drawOutlinedText(canvas, dailyCleared ? "\u2713" : "\u2605", btnPlayDaily.centerX(),
                btnPlayDaily.top + modeHeight * 0.24F, iconSize, Color.rgb(253, 224, 71), Paint.Align.CENTER);
        drawOutlinedText(canvas, "DAILY PUZZLE", btnPlayDaily.centerX(), btnPlayDaily.top + modeTitleOffset,
                size38 * fit, -1, Paint.Align.CENTER);
        String dailyLine = dailyCleared
                ? "CLEARED \u00b7 \ud83c\udfc6 " + dailyWins
                : "WORLD BOARD \u00b7 +" + config.dailyChallengeBonusCoins + " AGS";
        float size25 = scale * 25.0F;
        drawText(canvas, dailyLine, btnPlayDaily.centerX(), btnPlayDaily.top + modeSubOffset, size25 * fit,
                Color.rgb(233, 226, 255), Paint.Align.CENTER);
        RectF dailyPill = new RectF(btnPlayDaily.left + size34, btnPlayDaily.bottom - pillTopOffset,
                btnPlayDaily.right - size34, btnPlayDaily.bottom - bottomInset);
        drawGlossyPill(canvas, dailyPill, Color.rgb(49, 32, 130), Color.rgb(34, 21, 96), size22);
        drawOutlinedText(canvas, dailyCleared ? "REPLAY \u25b6" : "WIN +80 AGS", dailyPill.centerX(),
                dailyPill.centerY() + pillTextDrop, buttonTextSize, -1, Paint.Align.CENTER);

        // Mission / reward strip
        float missionTop = btnPlayAdventure.bottom + sectionGap;
        btnHomeMissionStrip.set(margin, missionTop, viewW - margin, missionTop + missionHeight);
        // Read once per draw and used for the strip colour, label, pill and the DAILY tab badge,
        // so all of them agree.
        int unclaimed = retention.getUnclaimedBadgeCount();
        drawStyledCard(canvas, btnHomeMissionStrip,
                unclaimed > 0 ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248), size26, scale);
        String missionLabel = unclaimed > 0
                ? "\ud83c\udf81 " + unclaimed + " REWARD" + (unclaimed > 1 ? "S" : "") + " READY!"
                : "\ud83d\udd25 " + retention.getCurrentStreak() + "-DAY STREAK \u00b7 MISSIONS";
        drawOutlinedText(canvas, missionLabel, btnHomeMissionStrip.left + size30,
                btnHomeMissionStrip.top + 62.0F * scale * fit, size33 * fit,
                unclaimed > 0 ? Color.rgb(253, 224, 71) : -1, Paint.Align.LEFT);
        drawText(canvas, "Earn up to +250 AGS daily from lines & combos", btnHomeMissionStrip.left + size30,
                btnHomeMissionStrip.top + 110.0F * scale * fit, flashTextSize, Color.rgb(196, 210, 232),
                Paint.Align.LEFT);
        RectF missionPill = new RectF(btnHomeMissionStrip.right - size196, btnHomeMissionStrip.centerY() - size36Fit,
                btnHomeMissionStrip.right - size22, btnHomeMissionStrip.centerY() + size36Fit);
        drawGlossyPill(canvas, missionPill, unclaimed > 0 ? Color.rgb(16, 185, 129) : Color.rgb(14, 165, 233),
                unclaimed > 0 ? Color.rgb(5, 150, 105) : Color.rgb(3, 105, 161), size22);
        drawOutlinedText(canvas, unclaimed > 0 ? "CLAIM!" : "OPEN", missionPill.centerX(),
                missionPill.centerY() + size11 * fit, crownSize, -1, Paint.Align.CENTER);

        // Bottom navigation tabs
        float tabWidth = (viewW - doubleMargin - size36) / 4.0F;
        String[] tabIcons = {"\ud83c\udfa8", "\ud83d\uded2", "\ud83c\udf81", "\u2601"};
        String[] tabLabels = {"THEMES", "STORE", "DAILY", "CLOUD"};
        int[] tabColors = {Color.rgb(56, 189, 248), Color.rgb(250, 204, 21), Color.rgb(52, 211, 153),
                Color.rgb(168, 85, 247)};
        for (int tab = 0; tab < 4; tab++) {
            float tabLeft = tab * (tabWidth + gap12) + margin;
            navTabs[tab].set(tabLeft, navTop, tabLeft + tabWidth, navTop + navHeight);
            drawStyledCard(canvas, navTabs[tab], tabColors[tab], size24, scale);
            drawText(canvas, tabIcons[tab], navTabs[tab].centerX(), navTabs[tab].top + 0.45F * navHeight,
                    coinCardRadius, -1, Paint.Align.CENTER);
            float size31 = scale * 31.0F;
            drawOutlinedText(canvas, tabLabels[tab], navTabs[tab].centerX(), navTabs[tab].bottom - size20 * topScale,
                    size31 * topScale, -1, Paint.Align.CENTER);
            // unclaimed reward count badge on the DAILY tab
            if (tab == 2 && unclaimed > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(244, 63, 94));
                canvas.drawCircle(navTabs[tab].right - size22, navTabs[tab].top + size22, size22, paint);
                drawOutlinedText(canvas, String.valueOf(unclaimed), navTabs[tab].right - size22,
                        navTabs[tab].top + size31, size25, -1, Paint.Align.CENTER);
            }
        }
    }
}
