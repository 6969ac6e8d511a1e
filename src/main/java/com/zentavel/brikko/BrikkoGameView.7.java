/*
 * Draws two sub-screens of the game view onto a Canvas: a board-theme shop and a leaderboard with
 * period tabs, a champion card, the player's own card and a Top 10 list. Both draw methods take a
 * scale factor s and rebuild every tappable rectangle field on each call. The rectangles therefore
 * hold the bounds from the latest frame drawn. All lb-prefixed fields are read-only here and drive
 * which texts, colours and buttons appear.
 */
package com.zentavel.brikko;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceView;
import java.util.List;

/**
 * Receives Choreographer frame callbacks, and keeps button rectangles as final fields that each
 * draw call resets in place rather than reallocating.
 */
public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {
    private int walletAgs;
    private int selectedTheme;
    /**
     * Indexed by the same theme index as THEMES and themeCards; true means the card shows EQUIP
     * instead of a price.
     */
    private final boolean[] unlockedThemes;
    private boolean lbLoading;
    /**
     * Compared by equals against "DAILY", "MONTHLY" and "YEARLY". A null or any other value lights
     * no tab and falls through to the yearly champion title.
     */
    private String lbPeriod;
    private final List<RankRow> lbTop10;
    private int lbMyRank;
    private int lbMyScore;
    private boolean lbMyInTop10;
    private int lbPointsToTop10;
    private int lbTotalPlayers;
    private String lbChampName;
    private int lbChampScore;
    private String lbChampMsg;
    private boolean lbChampCanEdit;
    private boolean lbChampIsBot;
    private boolean lbFromServer;
    private float viewW;
    private float viewH;
    private final RectF btnBack;
    private final RectF btnLbRefresh;
    private final RectF btnLbEditMsg;
    private final RectF btnLbReportMsg;
    private final RectF btnLbSignIn;
    private final RectF[] btnLbTabs;
    private final RectF[] themeCards;
    private final AgsApiClient api;
    private final MonetizationManager monetization;

    /**
     * Places the shared BACK button at a fixed 58*s from the top, with the title slightly right of
     * centre and the wallet balance right-aligned.
     */
    private void drawSubHeader(Canvas cv, String title, float s) {
        float top = 58f * s;
        btnBack.set(38f*s, top, 200f*s, top + 86f*s);
        drawStyledCard(cv, btnBack, Color.rgb(100,116,139), 22f*s, s);
        drawOutlinedText(cv, "\u2190 BACK", btnBack.centerX(), btnBack.centerY() + 11f*s, 30f*s, Color.WHITE, Paint.Align.CENTER);
        drawOutlinedText(cv, title, viewW * 0.54f, top + 56f*s, 42f*s, Color.WHITE, Paint.Align.CENTER);
        drawOutlinedText(cv, walletAgs + " AGS", viewW - 40f*s, top + 54f*s, 31f*s, Color.rgb(253,224,71), Paint.Align.RIGHT);
    }

    private void drawThemes(Canvas cv, ThemePalette palette, float s) {
        drawSubHeader(cv, "BOARD THEMES", s);
        float x = 42f*s;
        float y = 186f*s;
        // Reserves 192*s for the banner while ads show and only 38*s once removed, so the cards
        // can grow into the freed space.
        float bannerReserve = monetization.areAdsRemoved() ? 38f*s : 192f*s;
        // Floors the usable height at 700*s so very short views still get cards, even if they then
        // run past the banner.
        float availableH = Math.max(700f*s, viewH - y - bannerReserve);
        float gap = Math.min(24f*s, availableH * 0.018f);
        // Splits the space into five cards with four gaps and caps each card at 285*s. With s=1
        // and viewH=1400 with ads, availableH is 1022, gap is min(24, 18.4) = 18.4 and cardH is
        // (1022-73.6)/5 ≈ 189.7.
        float cardH = Math.min(285f*s, (availableH - 4f*gap) / 5f);
        // Shrinks card contents to match card height against a 245*s design height, never
        // enlarging. For the 189.7 card above, cardS ≈ 0.774.
        float cardS = Math.min(1f, cardH / (245f*s));
        for (int i = 0; i < THEMES.length; i++) {
            ThemePalette th = THEMES[i]; boolean equipped = selectedTheme == i;
            themeCards[i].set(x, y, viewW - x, y + cardH);
            // The equipped theme gets a thicker green border in place of its accent colour.
            drawPill(cv, themeCards[i], th.boardBg, equipped ? Color.rgb(52,211,153) : th.accent, equipped ? 5f*s : 3f*s);
            drawOutlinedText(cv, th.name, themeCards[i].left + 36f*s, y + 62f*s*cardS, 39f*s*cardS, Color.WHITE, Paint.Align.LEFT);
            drawText(cv, th.subtitle, themeCards[i].left + 36f*s, y + 106f*s*cardS, 27f*s*cardS, Color.argb(230,235,240,255), Paint.Align.LEFT);
            float block = 50f*s*cardS, bx = themeCards[i].left + 36f*s, by = y + cardH - block - 24f*s*cardS;
            // Draws a preview row of six blocks spaced 64*s*cardS apart, matching the six colours
            // each palette holds.
            for (int b = 0; b < 6; b++) drawBeveledBlock(cv, new RectF(bx+b*64f*s*cardS,by,bx+b*64f*s*cardS+block,by+block), th.blocks[b], 0, 10f*s*cardS);
            // Equipped takes precedence over unlocked, and unlocked over the price.
            String status = equipped ? "EQUIPPED \u2713" : unlockedThemes[i] ? "EQUIP" : th.cost + " AGS";
            drawOutlinedText(cv, status, themeCards[i].right - 34f*s, y + 82f*s*cardS, 33f*s*cardS,
                    equipped ? Color.rgb(52,211,153) : unlockedThemes[i] ? Color.rgb(56,189,248) : Color.rgb(253,224,71), Paint.Align.RIGHT);
            y += cardH + gap;
        }
        drawSubScreenAdBanner(cv, x, s);
    }

    private void drawLeaderboard(Canvas cv, ThemePalette th, float s) {
        // Shrink the layout on shorter screens so the whole leaderboard stays visible.
        float layoutS = Math.min(1f, viewH / 1960f);

        float x = 38f*s, y = 52f*s*layoutS, btnH = 92f*s*layoutS;
        btnBack.set(x, y, x + 184f*s, y + btnH);
        drawStyledCard(cv, btnBack, Color.rgb(120,138,164), 24f*s*layoutS, s);
        drawOutlinedText(cv, "\u2190 BACK", btnBack.centerX(), btnBack.centerY() + 11f*s*layoutS, 32f*s*layoutS, Color.WHITE, Paint.Align.CENTER);
        drawOutlinedText(cv, "CHAMPIONS & TOP 10", viewW * 0.5f, y + btnH*0.63f, x*layoutS, Color.WHITE, Paint.Align.CENTER);
        btnLbRefresh.set(viewW - x - 184f*s, y, viewW - x, y + btnH);
        drawGlossyPill(cv, btnLbRefresh, lbLoading ? Color.rgb(51,65,85) : Color.rgb(14,165,233), lbLoading ? Color.rgb(30,41,59) : Color.rgb(3,105,161), 24f*s*layoutS);
        drawOutlinedText(cv, lbLoading ? "..." : "\u21bb SYNC", btnLbRefresh.centerX(), btnLbRefresh.centerY() + 11f*s*layoutS, 31f*s*layoutS, Color.WHITE, Paint.Align.CENTER);

        float tabY = y + btnH + 16f*s*layoutS;
        float tabH = 78f*s*layoutS;
        // Two 14*s gaps between three tabs account for the 28*s subtracted. With viewW=1080 and
        // s=1 each tab is (1080-76-28)/3 ≈ 325.3 wide.
        float tabW = (viewW - x*2f - 28f*s) / 3f;
        String[] periods = {"DAILY", "MONTHLY", "YEARLY"};
        String[] labels = {"TODAY", "MONTH", "YEAR"};
        for (int i = 0; i < 3; i++) {
            float tx = x + i*(tabW + 14f*s); btnLbTabs[i].set(tx, tabY, tx + tabW, tabY + tabH);
            boolean active = periods[i].equals(lbPeriod);
            if (active) drawGlossyPill(cv, btnLbTabs[i], Color.rgb(245,158,11), Color.rgb(180,83,9), 22f*s*layoutS);
            else drawStyledCard(cv, btnLbTabs[i], Color.rgb(71,85,105), 22f*s*layoutS, s);
            drawOutlinedText(cv, labels[i], btnLbTabs[i].centerX(), btnLbTabs[i].centerY() + 11f*s*layoutS, 31f*s*layoutS, active ? Color.WHITE : Color.rgb(186,200,224), Paint.Align.CENTER);
        }

        float cardY = tabY + tabH + 18f*s*layoutS; float champH = 210f*s*layoutS;
        RectF champ = new RectF(x, cardY, viewW - x, cardY + champH);
        drawStyledCard(cv, champ, Color.rgb(250,204,21), 28f*s*layoutS, s);
        drawKingCrown(cv, champ.left + 78f*s, champ.top + 76f*s*layoutS, 40f*s*layoutS);
        String title = "DAILY".equals(lbPeriod) ? "PLAYER OF THE DAY" : ("MONTHLY".equals(lbPeriod) ? "PLAYER OF THE MONTH" : "PLAYER OF THE YEAR");
        drawOutlinedText(cv, title, champ.left + 146f*s, champ.top + y, 27f*s*layoutS, Color.rgb(253,224,71), Paint.Align.LEFT);
        drawOutlinedText(cv, lbChampName + "  \u00b7  " + lbChampScore + " pts", champ.left + 146f*s, champ.top + 102f*s*layoutS, 37f*s*layoutS, Color.WHITE, Paint.Align.LEFT);

        float msgLeft = champ.left + 24f*s; float msgTop = champ.bottom - 72f*s*layoutS;
        // Reserves room on the right of the message pill: 196*s for the EDIT button, 98*s for the
        // report flag, and only 24*s for a bot champion, which gets no button.
        float msgRightPad = lbChampCanEdit ? 196f*s : (lbChampIsBot ? 24f*s : 98f*s);
        RectF msgRect = new RectF(msgLeft, msgTop, champ.right - msgRightPad, champ.bottom - 18f*s*layoutS);
        drawPill(cv, msgRect, Color.rgb(26,36,68), Color.argb(95,250,204,21), 2f*s);
        drawText(cv, "\"" + truncate(lbChampMsg, 42) + "\"", msgRect.left + 22f*s, msgRect.centerY() + 9f*s*layoutS, 26f*s*layoutS, Color.rgb(254,249,195), Paint.Align.LEFT);
        if (lbChampCanEdit) {
            btnLbEditMsg.set(msgRect.right + 14f*s, msgRect.top, champ.right - 22f*s, msgRect.bottom);
            drawGlossyPill(cv, btnLbEditMsg, Color.rgb(16,185,129), Color.rgb(5,150,105), 18f*s);
            drawOutlinedText(cv, "\u270e EDIT", btnLbEditMsg.centerX(), btnLbEditMsg.centerY() + 9f*s*layoutS, 26f*s*layoutS, Color.WHITE, Paint.Align.CENTER);
            // Emptying the unused button each frame keeps a rectangle from an earlier frame from
            // lingering in the field.
            btnLbReportMsg.setEmpty();
        } else if (!lbChampIsBot) {
            btnLbEditMsg.setEmpty(); btnLbReportMsg.set(msgRect.right + 12f*s, msgRect.top, champ.right - 22f*s, msgRect.bottom);
            drawPill(cv, btnLbReportMsg, Color.rgb(56,24,34), Color.rgb(244,63,94), 2f*s);
            drawOutlinedText(cv, "\u2691", btnLbReportMsg.centerX(), btnLbReportMsg.centerY() + 10f*s*layoutS, 28f*s*layoutS, Color.rgb(253,164,175), Paint.Align.CENTER);
        } else {
            btnLbEditMsg.setEmpty(); btnLbReportMsg.setEmpty();
        }

        float myTop = champ.bottom + 16f*s*layoutS;
        RectF me = new RectF(x, myTop, viewW - x, myTop + 128f*s*layoutS);
        // When logged out the whole player card becomes the sign-in area; when logged in that area
        // is emptied.
        if (api.isLoggedIn()) {
            btnLbSignIn.setEmpty();
            drawStyledCard(cv, me, lbMyInTop10 ? Color.rgb(52,211,153) : Color.rgb(250,204,21), 24f*s*layoutS, s);
            drawOutlinedText(cv, "YOUR RANK:  #" + lbMyRank + "  \u00b7  " + truncate(api.getUsername(), 14), me.left + 30f*s, me.top + y, 33f*s*layoutS, lbMyInTop10 ? Color.rgb(110,231,183) : Color.rgb(253,224,71), Paint.Align.LEFT);
            drawText(cv, lbMyInTop10 ? "You are in the Top 10 out of " + lbTotalPlayers + " players!" : "Need +" + lbPointsToTop10 + " pts to break into the Top 10!", me.left + 30f*s, me.bottom - 22f*s*layoutS, 25f*s*layoutS, Color.rgb(203,213,225), Paint.Align.LEFT);
            drawOutlinedText(cv, lbMyScore + " pts", me.right - 28f*s, me.centerY() + 11f*s*layoutS, 36f*s*layoutS, Color.WHITE, Paint.Align.RIGHT);
        } else {
            btnLbSignIn.set(me); drawStyledCard(cv, me, Color.rgb(56,189,248), 24f*s*layoutS, s);
            drawOutlinedText(cv, "SIGN IN TO SEE YOUR POSITION", me.left + 30f*s, me.top + y, 31f*s*layoutS, Color.rgb(125,211,252), Paint.Align.LEFT);
            drawText(cv, "Connect Google or Email to join rankings & claim #1", me.left + 30f*s, me.bottom - 22f*s*layoutS, 24f*s*layoutS, Color.rgb(203,213,225), Paint.Align.LEFT);
            RectF signBtn = new RectF(me.right - 216f*s, me.centerY() - 34f*s*layoutS, me.right - 20f*s, me.centerY() + 34f*s*layoutS);
            drawGlossyPill(cv, signBtn, Color.rgb(37,99,235), Color.rgb(29,78,216), 20f*s); drawOutlinedText(cv, "SIGN IN \u25b8", signBtn.centerX(), signBtn.centerY() + 10f*s*layoutS, 29f*s*layoutS, Color.WHITE, Paint.Align.CENTER);
        }

        // Fit the Top 10 list between the player card and the ad banner.
        float adReserve = monetization.areAdsRemoved() ? 22f*s*layoutS : 178f*s*layoutS;
        float listY = me.bottom + 16f*s*layoutS;
        // The list fills what remains above the ad reserve after a further 46*s*layoutS margin
        // that leaves room for the sync caption. With viewH=1960, s=1 and ads shown, listH is
        // 1960-178-46-listY.
        float listH = viewH - adReserve - (38f*s*layoutS + 8f*s*layoutS) - listY;
        RectF board = new RectF(38f*s, listY, viewW - 38f*s, listY + listH);
        drawStyledCard(cv, board, Color.rgb(56,189,248), 26f*s*layoutS, s);
        // Draws at most ten rows. An empty list draws only the board card.
        int top = Math.min(10, lbTop10.size());
        float rowY = board.top + 14f*s*layoutS;
        // Divides the board into ten slots regardless of how many rows exist, with a floor of 26*s
        // per slot. A 900-high board at s=1 gives rowGap 87.2, rowH 80.2 and text size min(32,
        // 36.1) = 32.
        float rowGap = Math.max(260f*s, board.height() - 28f*s*layoutS) / 10f;
        float rowH = Math.max(36f*s, rowGap - 7f*s*layoutS);
        for (int i = 0; i < top; i++) {
            RankRow r = lbTop10.get(i); float ry = rowY + i*rowGap;
            RectF row = new RectF(board.left + 18f*s, ry, board.right - 18f*s, ry + rowH);
            // The current-user highlight applies only while logged in, even if a row carries
            // isCurrentUser.
            boolean meRow = api.isLoggedIn() && r.isCurrentUser;
            // Gold, silver and bronze-like colours go to the first three positions by list index,
            // not by r.rank; the rest share one colour.
            int rc = i == 0 ? Color.rgb(250,204,21) : i == 1 ? Color.rgb(203,213,225) : i == 2 ? Color.rgb(251,146,60) : Color.rgb(56,189,248);
            drawPill(cv, row, meRow ? Color.rgb(16,66,56) : Color.rgb(19,29,58), meRow ? Color.rgb(52,211,153) : Color.argb(95,Color.red(rc),Color.green(rc),Color.blue(rc)), (meRow?3f:1.8f)*s);
            float ts = Math.min(32f*s, rowH*0.45f);
            float baseline = row.centerY() + ts*0.35f;
            if (i == 0) {
                drawKingCrown(cv, row.left + 38f*s, row.centerY() + 1f*s, Math.min(18f*s, rowH*0.25f));
                // The first row shows a crown and a fixed "#1" label shifted right, while other
                // rows print their own rank value.
                drawOutlinedText(cv, "#1", row.left + 74f*s, baseline, ts, rc, Paint.Align.LEFT);
            } else drawOutlinedText(cv, "#"+r.rank, row.left + 30f*s, baseline, ts, rc, Paint.Align.LEFT);
            // Own name is cut to 14 characters to fit the " (YOU)" suffix, others to 16.
            drawOutlinedText(cv, meRow ? truncate(r.username, 14)+" (YOU)" : truncate(r.username,16), row.left + 148f*s, baseline, ts, meRow ? Color.rgb(110,231,183) : Color.WHITE, Paint.Align.LEFT);
            drawOutlinedText(cv, r.score+" pts", row.right - 26f*s, baseline, ts, i < 3 ? rc : Color.rgb(253,224,71), Paint.Align.RIGHT);
        }

        long syncAt = api.getSpotlightLastUpdatedMs(lbPeriod);
        String refreshText;
        // The elapsed time is shown only for data marked as coming from the server with a positive
        // sync timestamp; otherwise a generic hint is shown.
        if (lbFromServer && syncAt > 0L) {
            // Clamped at zero so a device clock behind the sync time never yields negative
            // minutes.
            long elapsedMs = Math.max(0L, System.currentTimeMillis() - syncAt);
            // Integer division truncates. 150000 ms gives 2 and "2m ago", and anything under 60000
            // ms reads "just now".
            long minutes = elapsedMs / 60000L;
            refreshText = "Synced " + (minutes == 0 ? "just now" : minutes + "m ago") + " \u00b7 Auto-syncs 4\u00d7/day \u00b7 Tap \u21bb SYNC anytime";
        } else {
            refreshText = "Auto-syncs 4\u00d7/day \u00b7 Tap \u21bb SYNC to refresh live rankings";
        }
        float refreshY = board.bottom + 30f*s*layoutS;
        drawText(cv, refreshText, viewW*0.5f, refreshY, 23f*s*layoutS, Color.rgb(148,163,184), Paint.Align.CENTER);
        drawSubScreenAdBanner(cv, x, s);
    }

    /** Colour set and price of one board theme. */
    private static class ThemePalette {
        /**
         * cost is shown as the price on locked cards; the colour fields feed board and card
         * drawing.
         */
        final String name, subtitle; final int cost;
        final int bgTop, bgBot, boardBg, cellEmpty, cellStroke, accent;
        /**
         * The theme card preview reads indices 0 to 5, so each palette needs at least six entries.
         */
        final int[] blocks; // 6 block colours
        ThemePalette(String n, String sub, int cost, int bt, int bb, int bd, int ce, int cs, int acc, int[] bc){
            name=n; subtitle=sub; this.cost=cost; bgTop=bt; bgBot=bb; boardBg=bd; cellEmpty=ce; cellStroke=cs; accent=acc; blocks=bc;
        }
    }

    // ── SCORE ENTRY ──────────────────────────────────────────────────────────
    private static class RankRow { String username; int score, rank; boolean isCurrentUser, isBot; }
}
