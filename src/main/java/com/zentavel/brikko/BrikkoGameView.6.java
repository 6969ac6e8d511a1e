/*
 * Paints two menu screens of the game onto a Canvas: a store with a starter bundle, a no-ads pass,
 * four coin packs, a rewarded-ad button and a back button, and a daily screen with a seven-day
 * streak card, two claim buttons, three mission cards and an optional ad banner. Every size is a
 * design value multiplied by the scale s and placed against viewW and viewH, so both must hold the
 * surface size before drawing. Button rectangles are kept in fields and rewritten on every draw,
 * so after a call they hold the positions last painted. The two shared Paint objects are restyled
 * by each step, which is why each step sets style and color before it draws.
 */
package com.zentavel.brikko;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceView;

public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {

    /**
     * Store back button bounds, written by drawShop each time it runs; stays empty until the store
     * has been drawn once.
     */
    private final RectF btnShopBack = new RectF();
    /**
     * Banner bounds, set by drawSubScreenAdBanner, or emptied there when ads are removed so that
     * no earlier position survives.
     */
    private final RectF btnSubAdBanner = new RectF();

    /**
     * Fill paint shared by all drawing steps; its style and color are overwritten before each use
     * rather than restored afterwards.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Separate paint for outlines, so stroke settings never leak into the fill paint.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final AgsApiClient api;

    private final MonetizationManager monetization;
    private final RetentionEngine retention;

    /**
     * Coin balance shown in the store header next to the cloud balance.
     */
    private int walletAgs;
    /**
     * Surface width and height in pixels; all layout in both screens is computed from these, so
     * zero values collapse every rectangle.
     */
    private float viewW;
    private float viewH;

    /**
     * Daily claim buttons, placed side by side inside the streak card by drawDaily.
     */
    private final RectF btnDaily1x = new RectF();
    private final RectF btnDaily2x = new RectF();

    /**
     * One rectangle per mission; drawDaily indexes these 0 to 2, the same indices it uses for the
     * RetentionEngine quest arrays.
     */
    private final RectF[] dailyQuestBtns = {new RectF(), new RectF(), new RectF()};

    /**
     * Immutable set of colors and a price for one visual theme; the blocks array is stored as
     * passed, not copied. Both drawing methods receive a palette but read none of its fields.
     */
    private static class ThemePalette {
        final String name;
        final String subtitle;
        final int cost;
        final int bgTop, bgBot;
        final int boardBg, cellEmpty, cellStroke;
        final int accent;
        final int[] blocks;
        /**
         * Argument order matters: bb is the bottom background color and bb2 the board background,
         * two int parameters that are easy to swap without a compile error.
         */
        ThemePalette(String n, String s, int c, int bt, int bb, int bb2, int ce, int cs, int a, int[] bl) {
            name = n; subtitle = s; cost = c; bgTop = bt; bgBot = bb; boardBg = bb2;
            cellEmpty = ce; cellStroke = cs; accent = a; blocks = bl;
        }
    }

    /**
     * Lays the store out top to bottom with a running y, advancing by each section height plus its
     * gap. With s = 1 and viewH = 2400 the pack block gets 2400 − 120 − 800 = 1480, packH clamps
     * to 370, contentH is 1540 and y starts at (2400 − 1540) / 2 = 430.
     */
    private void drawShop(Canvas c, ThemePalette th, float s) {
        c.drawColor(Color.rgb(8, 13, 28));

        float M = 42.0f * s;

        float titleH = 128.0f * s;
        float featuredH = 132.0f * s;
        float secondaryH = 124.0f * s;

        // Height left over for the two rows of coin packs
        float blockH = viewH - 120.0f * s - (featuredH * 2.0f + titleH + secondaryH + secondaryH + 160.0f * s);
        float packGap = 28.0f * s;
        // Each pack row gets half of what is left after the row gap, held between 290s and 370s;
        // at viewH = 1600 and s = 1 this is (680 − 28) × 0.5 = 326, and on shorter screens the
        // 290s floor lets the content run past the bottom.
        float packH = Math.max(290.0f * s, Math.min(370.0f * s, (blockH - packGap) * 0.5f));

        float gapSmall = 24.0f * s;
        float gapStarter = 20.0f * s;
        float gapLarge = 34.0f * s;
        float gapReward = 32.0f * s;
        float gapBack = 22.0f * s;
        // Must add up the same heights and gaps the y increments below use; if one changes without
        // the other, the vertical centering drifts.
        float contentH =
                titleH + gapSmall + featuredH + gapStarter + featuredH + gapLarge +
                        (packH * 2.0f + packGap) + gapReward +
                        secondaryH + gapBack + secondaryH;

        // Two columns sharing the width inside both margins with a 26s gutter; viewW = 1080 and s
        // = 1 give (1080 − 84 − 26) / 2 = 485.
        float packW = (viewW - M * 2.0f - 26.0f * s) * 0.5f;

        // Center the whole store content vertically
        float y = Math.max(60.0f * s, (viewH - contentH) * 0.5f);

        drawOutlinedText(c, "AGS BRIKKO STORE", viewW * 0.5f, y + 46.0f * s, 58.0f * s, Color.rgb(250, 204, 21), Paint.Align.CENTER);

        // Both balances are read fresh on every frame, so the header follows changes without any
        // extra invalidation here.
        drawOutlinedText(
                c,
                "WALLET: " + walletAgs + " AGS   ·   CLOUD AGS: " + api.getCloudCoins(),
                viewW * 0.5f,
                y + 100.0f * s,
                32.0f * s,
                Color.WHITE,
                Paint.Align.CENTER
        );
        // Skips the title block and the small gap so the starter button begins below the wallet
        // line.
        y += titleH + gapSmall;

        // Featured buttons span the full width between the margins.
        btnShopStarter.set(M, y, viewW - M, y + featuredH);

        // A purchased starter bundle switches all three shades to slate grey, marking the button
        // as spent.
        draw3DGameButton(
                c,
                btnShopStarter,
                monetization.isStarterPurchased() ? Color.rgb(51, 65, 85) : Color.rgb(245, 158, 11),
                monetization.isStarterPurchased() ? Color.rgb(30, 41, 59) : Color.rgb(180, 83, 9),
                monetization.isStarterPurchased() ? Color.rgb(15, 23, 42) : Color.rgb(120, 53, 15),
                26.0f * s,
                s
        );

        String starterLabel = monetization.isStarterPurchased()
                ? "STARTER BUNDLE · CLAIMED ✓"
                : "STARTER BUNDLE: +" + MonetizationManager.STARTER_BUNDLE.agsAmount +
                " AGS (" + MonetizationManager.STARTER_BUNDLE.priceLabel + ")";

        // The text baseline sits 13s below the button center, which roughly centers capital
        // letters vertically.
        drawOutlinedText(c, starterLabel, btnShopStarter.centerX(), btnShopStarter.centerY() + 13.0f * s, 36.0f * s, Color.WHITE, Paint.Align.CENTER);

        y += featuredH + gapStarter;

        btnShopNoAds.set(M, y, viewW - M, y + featuredH);

        // Read once and reused for the three colors and the label so that they cannot disagree
        // within one frame.
        boolean adsRemoved = monetization.areAdsRemoved();

        draw3DGameButton(
                c,
                btnShopNoAds,
                adsRemoved ? Color.rgb(16, 185, 129) : Color.rgb(139, 92, 246),
                adsRemoved ? Color.rgb(5, 150, 105) : Color.rgb(88, 28, 135),
                adsRemoved ? Color.rgb(4, 102, 74) : Color.rgb(59, 7, 100),
                26.0f * s,
                s
        );

        drawOutlinedText(
                c,
                adsRemoved
                        ? "VIP NO-ADS PASS · ACTIVE FOREVER ✓"
                        : "VIP NO-ADS FOREVER (" + monetization.getRemoveAdsCoinsCost() + " AGS)",
                btnShopNoAds.centerX(),
                btnShopNoAds.centerY() + 13.0f * s,
                36.0f * s,
                Color.WHITE,
                Paint.Align.CENTER
        );

        y += featuredH + gapLarge;

        // Index i maps to a 2×2 grid: col = i % 2, row = i / 2, so i = 3 lands at x = M + packW +
        // 26s, y + packH + packGap. Requires at least four entries in COIN_PACKS.
        for (int i = 0; i < 4; i++) {
            int col = i % 2;
            int row = i / 2;
            float px = M + col * (packW + 26.0f * s);
            float py = y + row * (packH + packGap);

            shopPackBtns[i].set(px, py, px + packW, py + packH);

            MonetizationManager.CoinPack p = MonetizationManager.COIN_PACKS[i];
            // Pack 2 gets yellow, pack 3 purple, and packs 0 and 1 blue; the badge fill below uses
            // matching shades.
            int accent =
                    i == 2 ? Color.rgb(250, 204, 21) :
                            i == 3 ? Color.rgb(192, 132, 252) :
                                    Color.rgb(56, 189, 248);

            drawStyledCard(c, shopPackBtns[i], accent, packGap, s);

            // A badge appears only for packs with a non-empty badge string; its rectangle starts
            // 22s above the card so it straddles the top edge.
            if (p.badge != null && !p.badge.isEmpty()) {
                RectF badge = new RectF(px + packW * 0.14f, py - 22.0f * s, px + packW * 0.86f, py + 26.0f * s);

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(i == 2 ? Color.rgb(250, 204, 21) : i == 3 ? Color.rgb(168, 85, 247) : Color.rgb(14, 165, 233));
                c.drawRoundRect(badge, 20.0f * s, 20.0f * s, paint);

                drawOutlinedText(c, p.badge, badge.centerX(), badge.centerY() + 10.0f * s, 26.0f * s, Color.WHITE, Paint.Align.CENTER);
            }

            drawOutlinedText(c, p.title, shopPackBtns[i].centerX(), py + 68.0f * s, 33.0f * s, Color.WHITE, Paint.Align.CENTER);

            // Art size is capped at 88s or a quarter of the pack height, whichever is smaller;
            // packH = 370 gives min(88, 92.5) = 88.
            CoinArtRenderer.drawPackArt(c, shopPackBtns[i].centerX(), py + packH * 0.49f, Math.min(88.0f * s, packH * 0.25f), i);

            drawOutlinedText(c, "+" + p.agsAmount + " AGS", shopPackBtns[i].centerX(), py + packH - 76.0f * s, 40.0f * s, Color.rgb(250, 204, 21), Paint.Align.CENTER);

            drawOutlinedText(c, "BUY " + p.priceLabel, shopPackBtns[i].centerX(), py + packH - 26.0f * s, 33.0f * s, Color.rgb(74, 222, 128), Paint.Align.CENTER);
        }

        // Moves past both pack rows and the single gap between them.
        y += packH * 2.0f + packGap + gapReward;

        btnShopRewardAd.set(M, y, viewW - M, y + secondaryH);

        draw3DGameButton(c, btnShopRewardAd, Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), Color.rgb(4, 102, 74), gapSmall, s);

        // Reward amount and remaining daily count are queried each frame, so the label shows the
        // current allowance.
        String rewardLabel =
                "FREE +" + monetization.getRewardedAdCoins() +
                        " AGS (WATCH AD · " + monetization.getRemainingRewardedToday() + " LEFT)";

        drawOutlinedText(c, rewardLabel, btnShopRewardAd.centerX(), btnShopRewardAd.centerY() + 12.0f * s, 33.0f * s, Color.WHITE, Paint.Align.CENTER);

        y += secondaryH + gapBack;

        // Last row; its bottom lands at the starting y plus contentH, which is what the centering
        // above relies on.
        btnShopBack.set(M, y, viewW - M, y + secondaryH);

        draw3DGameButton(c, btnShopBack, Color.rgb(71, 85, 105), Color.rgb(41, 53, 72), Color.rgb(23, 31, 46), gapSmall, s);

        drawOutlinedText(c, "BACK TO HOME", btnShopBack.centerX(), btnShopBack.centerY() + 12.0f * s, 36.0f * s, Color.WHITE, Paint.Align.CENTER);
    }

    /**
     * Coin pack bounds, indexed like COIN_PACKS and rewritten by the pack loop in drawShop.
     */
    private final RectF[] shopPackBtns = {
            new RectF(),
            new RectF(),
            new RectF(),
            new RectF()
    };
    private final RectF btnShopStarter = new RectF();
    private final RectF btnShopNoAds = new RectF();
    private final RectF btnShopRewardAd = new RectF();

    /**
     * Lays out the daily screen below the header at 186s; vertical sizes are multiplied by
     * contentScale, while horizontal offsets and stroke widths use s alone. With s = 1 and viewH =
     * 1600 and ads shown, the space is 1228, contentScale is 1228 / 1260 ≈ 0.975 and cardH ≈ 444;
     * the scale never exceeds 1, so tall screens leave spare room at the bottom.
     */
    private void drawDaily(Canvas c, ThemePalette th, float s) {
        drawSubHeader(c, "DAILY STREAK & MISSIONS", s);

        float M = 42.0f * s;
        // Keeps 186s clear when the banner is drawn, which covers its span from viewH − 164s to
        // viewH − 28s.
        float reservedBottom = monetization.areAdsRemoved() ? 32.0f * s : 186.0f * s;
        float cardTop = 186.0f * s;
        float cardBottom = viewH - reservedBottom;
        // Shrink the whole screen when the space below the header is too short
        float contentScale = Math.min(1.0f, (cardBottom - cardTop) / (1260.0f * s));
        float designCardH = 456.0f * s;
        float cardH = designCardH * contentScale;

        RectF card = new RectF(M, cardTop, viewW - M, cardTop + cardH);

        boolean rewardReady = retention.isDailyRewardAvailable();
        int accent = rewardReady
                ? Color.rgb(250, 204, 21)
                : Color.rgb(56, 189, 248);

        drawStyledCard(c, card, accent, 28.0f * s * contentScale, s);

        drawOutlinedText(
                c,
                "🔥 " + retention.getCurrentStreak() +
                        "-DAY STREAK   ·   BEST " + retention.getBestStreak(),
                card.centerX(),
                cardTop + 60.0f * s * contentScale,
                38.0f * s * contentScale,
                Color.rgb(253, 224, 71),
                Paint.Align.CENTER
        );

        float dayGap = 8.0f * s;
        // Seven cells with 8s gaps starting 24s in: 24 + 7·dayW + 48 reaches card.right − 24s, so
        // both side margins match. A 996-wide card gives dayW ≈ 128.6.
        float dayW =
                (card.width() - 48.0f * s - 48.0f * s) / 7.0f;

        int nextDay =
                retention.getNextStreakDayIndex();

        // Requires STREAK_REWARDS to hold at least seven entries, one per cell.
        for (int i = 0; i < 7; i++) {
            float dayX = card.left + 24.0f * s + i * (dayW + dayGap);

            RectF cell = new RectF(
                    dayX,
                    cardTop + 96.0f * s * contentScale,
                    dayX + dayW,
                    cardTop + 268.0f * s * contentScale
            );

            // When the reward is claimable, the nextDay cell is highlighted and earlier days count
            // as done; once claimed, days through nextDay are done. With nextDay = 2: ready shows
            // D1–D2 done and D3 next, otherwise D1–D3 done.
            boolean isNext = rewardReady && i == nextDay;
            boolean isDone = rewardReady ? i < nextDay : i <= nextDay;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(
                    isNext
                            ? Color.rgb(245, 158, 11)
                            : isDone
                            ? Color.rgb(16, 185, 129)
                            : Color.rgb(30, 41, 68)
            );

            c.drawRoundRect(cell, 16.0f * s * contentScale, 16.0f * s * contentScale, paint);

            // Only the highlighted cell gets the light outline; its width follows s but not
            // contentScale.
            if (isNext) {
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(3.5f * s);
                strokePaint.setColor(Color.rgb(254, 240, 138));
                c.drawRoundRect(cell, 16.0f * s * contentScale, 16.0f * s * contentScale, strokePaint);
            }

            drawOutlinedText(
                    c,
                    "D" + (i + 1),
                    cell.centerX(),
                    cell.top + 50.0f * s * contentScale,
                    28.0f * s * contentScale,
                    Color.WHITE,
                    Paint.Align.CENTER
            );

            drawOutlinedText(
                    c,
                    "+" + RetentionEngine.STREAK_REWARDS[i],
                    cell.centerX(),
                    cell.top + 108.0f * s * contentScale,
                    28.0f * s * contentScale,
                    Color.rgb(254, 240, 138),
                    Paint.Align.CENTER
            );

            drawText(
                    c,
                    "AGS",
                    cell.centerX(),
                    cell.top + 146.0f * s * contentScale,
                    23.0f * s * contentScale,
                    Color.argb(230, 255, 255, 255),
                    Paint.Align.CENTER
            );
        }

        // The two claim buttons split the card at its center with a 14s gap on each side and 28s
        // insets from the card edges.
        btnDaily1x.set(
                card.left + 28.0f * s,
                cardTop + 300.0f * s * contentScale,
                card.centerX() - 14.0f * s,
                cardTop + 424.0f * s * contentScale
        );

        btnDaily2x.set(
                card.centerX() + 14.0f * s,
                cardTop + 300.0f * s * contentScale,
                card.right - 28.0f * s,
                cardTop + 424.0f * s * contentScale
        );

        draw3DGameButton(
                c,
                btnDaily1x,
                rewardReady
                        ? Color.rgb(14, 165, 233)
                        : Color.rgb(51, 65, 85),
                rewardReady
                        ? Color.rgb(2, 132, 199)
                        : Color.rgb(30, 41, 59),
                Color.rgb(15, 23, 42),
                22.0f * s * contentScale,
                s
        );

        // Both buttons show the claimed state together, since both depend only on rewardReady.
        drawOutlinedText(
                c,
                rewardReady
                        ? "CLAIM +" + retention.getDailyRewardCoins() + " AGS"
                        : "CLAIMED ✓",
                btnDaily1x.centerX(),
                btnDaily1x.centerY() + 11.0f * s * contentScale,
                32.0f * s * contentScale,
                Color.WHITE,
                Paint.Align.CENTER
        );

        draw3DGameButton(
                c,
                btnDaily2x,
                rewardReady
                        ? Color.rgb(16, 185, 129)
                        : Color.rgb(51, 65, 85),
                rewardReady
                        ? Color.rgb(5, 150, 105)
                        : Color.rgb(30, 41, 59),
                Color.rgb(15, 23, 42),
                22.0f * s * contentScale,
                s
        );

        // The doubled figure is computed here only for the label; the amount actually granted is
        // decided elsewhere.
        drawOutlinedText(
                c,
                rewardReady
                        ? "▶ 2× (+" + (retention.getDailyRewardCoins() * 2) + " AGS)"
                        : "CLAIMED ✓",
                btnDaily2x.centerX(),
                btnDaily2x.centerY() + 11.0f * s * contentScale,
                32.0f * s * contentScale,
                Color.WHITE,
                Paint.Align.CENTER
        );

        // Mission heading sits 46s (scaled) under the streak card. At full scale the card,
        // heading, three 200s cards and their gaps take about 1198s of the 1260s design height.
        float missionTop = cardTop + cardH + 46.0f * s * contentScale;

        drawOutlinedText(
                c,
                "TODAY'S PUZZLE MISSIONS",
                M + 6.0f * s,
                missionTop,
                37.0f * s * contentScale,
                Color.rgb(125, 211, 252),
                Paint.Align.LEFT
        );

        float qTop =
                missionTop + 30.0f * s * contentScale;

        // Every mission card has the same scaled height; qTop advances by that height plus 22s per
        // card.
        float qH =
                200.0f * s * contentScale;

        for (int i = 0; i < 3; i++) {
            dailyQuestBtns[i].set(
                    M,
                    qTop,
                    viewW - M,
                    qTop + qH
            );

            boolean ready =
                    retention.isQuestReady(i);

            boolean claimed =
                    retention.isQuestClaimed(i);

            int p =
                    retention.getQuestProgress(i);

            int tr =
                    RetentionEngine.QUEST_TARGETS[i];

            // Progress is clamped to 1 and the target is raised to at least 1 to avoid dividing by
            // zero: p = 5, tr = 10 gives 0.5; p = 12, tr = 10 gives 1; tr = 0 gives p.
            float ratio =
                    Math.min(1.0f, p / (float) Math.max(1, tr));

            // Color priority is claimed, then ready, then in progress, and the pill below uses the
            // same order.
            drawStyledCard(
                    c,
                    dailyQuestBtns[i],
                    claimed
                            ? Color.rgb(16, 185, 129)
                            : ready
                            ? Color.rgb(250, 204, 21)
                            : Color.rgb(56, 189, 248),
                    24.0f * s * contentScale,
                    s
            );

            drawOutlinedText(
                    c,
                    RetentionEngine.QUEST_TITLES[i],
                    dailyQuestBtns[i].left + 32.0f * s,
                    qTop + 64.0f * s * contentScale,
                    34.0f * s * contentScale,
                    Color.WHITE,
                    Paint.Align.LEFT
            );

            drawText(
                    c,
                    p +
                            " / " +
                            tr +
                            "  ·  Reward: +" +
                            RetentionEngine.QUEST_REWARDS[i] +
                            " AGS",
                    dailyQuestBtns[i].left + 32.0f * s,
                    qTop + 108.0f * s * contentScale,
                    27.0f * s * contentScale,
                    Color.rgb(196, 210, 232),
                    Paint.Align.LEFT
            );

            // The bar stops 266s from the right edge so that it clears the claim pill, which
            // starts at right − 240s.
            RectF prog =
                    new RectF(
                            dailyQuestBtns[i].left + 32.0f * s,
                            qTop + 134.0f * s * contentScale,
                            dailyQuestBtns[i].right - 266.0f * s,
                            qTop + 164.0f * s * contentScale
                    );

            paint.setStyle(Paint.Style.FILL);

            paint.setColor(Color.rgb(30, 41, 68));

            c.drawRoundRect(prog, 14.0f * s * contentScale, 14.0f * s * contentScale, paint);

            paint.setColor(
                    claimed || ready
                            ? Color.rgb(52, 211, 153)
                            : Color.rgb(56, 189, 248)
            );

            // Fill width is track width times ratio, so a ratio of 0 draws a zero-width shape.
            c.drawRoundRect(
                    new RectF(
                            prog.left,
                            prog.top,
                            prog.left + prog.width() * ratio,
                            prog.bottom
                    ),
                    14.0f * s * contentScale,
                    14.0f * s * contentScale,
                    paint
            );

            // The pill is 2·M·contentScale tall (84s at full scale), centered on the card's
            // midline.
            RectF cb =
                    new RectF(
                            dailyQuestBtns[i].right - 240.0f * s,
                            dailyQuestBtns[i].centerY() - M * contentScale,
                            dailyQuestBtns[i].right - 26.0f * s,
                            dailyQuestBtns[i].centerY() + M * contentScale
                    );

            drawGlossyPill(
                    c,
                    cb,
                    claimed
                            ? Color.rgb(51, 65, 85)
                            : ready
                            ? Color.rgb(16, 185, 129)
                            : Color.rgb(37, 99, 235),
                    claimed
                            ? Color.rgb(30, 41, 59)
                            : ready
                            ? Color.rgb(5, 150, 105)
                            : Color.rgb(29, 78, 216),
                    20.0f * s * contentScale
            );

            drawOutlinedText(
                    c,
                    claimed
                            ? "DONE ✓"
                            : ready
                            ? "CLAIM!"
                            : "+" + RetentionEngine.QUEST_REWARDS[i] + " AGS",
                    cb.centerX(),
                    cb.centerY() + 11.0f * s * contentScale,
                    29.0f * s * contentScale,
                    Color.WHITE,
                    Paint.Align.CENTER
            );

            qTop += qH + 22.0f * s * contentScale;
        }

        // The banner is drawn last so that it paints over any mission card that reaches into the
        // bottom band.
        drawSubScreenAdBanner(c, M, s);
    }

    /**
     * Bottom strip offering the no-ads pass; M is the side margin shared with the calling screen.
     * Removed ads clear the stored bounds and skip drawing entirely.
     */
    private void drawSubScreenAdBanner(Canvas c, float M, float s) {
        if (monetization.areAdsRemoved()) {
            btnSubAdBanner.setEmpty();
            return;
        }

        float h = 136.0f * s;
        // The banner sits 28s above the bottom edge, 136s tall.
        float bannerTop = viewH - 28.0f * s - h;

        btnSubAdBanner.set(
                M,
                bannerTop,
                viewW - M,
                bannerTop + h
        );

        drawStyledCard(
                c,
                btnSubAdBanner,
                Color.rgb(71, 85, 105),
                24.0f * s,
                s
        );

        // A 76s by 44s "AD" tag centered vertically near the banner's left edge.
        RectF adBadge = new RectF(
                btnSubAdBanner.left + 22.0f * s,
                btnSubAdBanner.centerY() - 22.0f * s,
                btnSubAdBanner.left + 98.0f * s,
                btnSubAdBanner.centerY() + 22.0f * s
        );

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(245, 158, 11));
        c.drawRoundRect(adBadge, 10.0f * s, 10.0f * s, paint);

        drawText(c, "AD", adBadge.centerX(), adBadge.centerY() + 9.0f * s, 24.0f * s, Color.rgb(15,23,42), Paint.Align.CENTER);

        // Headline and subline start 20s right of the tag; the text is not clipped, so long
        // strings can run under the VIP pill.
        drawOutlinedText(
                c,
                "Remove Ads Forever + 300 AGS",
                adBadge.right + 20.0f * s,
                btnSubAdBanner.centerY() - 6.0f * s,
                30.0f * s,
                Color.WHITE,
                Paint.Align.LEFT
        );

        drawText(
                c,
                "Sponsored · Tap to unlock VIP No-Ads",
                adBadge.right + 20.0f * s,
                btnSubAdBanner.centerY() + 30.0f * s,
                24.0f * s,
                Color.rgb(160, 178, 206),
                Paint.Align.LEFT
        );

        // A 146s-wide pill anchored 20s inside the right edge.
        RectF vip = new RectF(
                btnSubAdBanner.right - 166.0f * s,
                btnSubAdBanner.centerY() - 32.0f * s,
                btnSubAdBanner.right - 20.0f * s,
                btnSubAdBanner.centerY() + 32.0f * s
        );

        drawGlossyPill(c, vip, Color.rgb(139, 92, 246), Color.rgb(88, 28, 135), 20.0f * s);

        drawOutlinedText(c, "VIP ▸", vip.centerX(), vip.centerY() + 10.0f * s, 28.0f * s, Color.WHITE, Paint.Align.CENTER);
    }

}
