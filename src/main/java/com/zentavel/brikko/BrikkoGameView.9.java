/*
 * Draws two screens of the Brikko game view onto a Canvas: the paged adventure stage browser and
 * the modal shown after a win. Both methods read progression fields and engine state, then lay out
 * and paint cards, text and 3D buttons through shared drawing helpers. While they draw, they also
 * write the screen positions of their buttons into the final RectF fields, so those rects always
 * hold the geometry of the most recently drawn frame. Every size is a design-unit number
 * multiplied by the scale factor s, so one layout fits any screen.
 */
package com.zentavel.brikko;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceView;
import java.util.Locale;
import java.util.Map;

public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {

    // ── Engine ────────────────────────────────────────────────────────────────
    private final BrikkoEngine engine = new BrikkoEngine();

    // ── State ─────────────────────────────────────────────────────────────────
    private float viewW, viewH;

    // ── Progression State ─────────────────────────────────────────────────────
    private int adventureStage;
    /**
     * Stage the browser has highlighted. It sets the text of the details card and the number on
     * the PLAY button, and it need not lie on the page currently shown.
     */
    private int selectedAdventureStage;
    /**
     * Star count from the last win. The victory overlay clamps it to 1..3 before drawing.
     */
    private int lastVictoryStars;
    private int stageBrowserPage;   // 15 stages per page; pages from 2 on hold infinite stages (31+)
    /**
     * Per-stage star record. Tiles read it only through getStageStars, so its key and value
     * meaning follow that helper.
     */
    private final Map<Integer, Integer> stageStars;

    // Stage browser button rects (rebuilt every frame)
    private final RectF[] stageTileRects;
    /**
     * Navigation and play button bounds. They are only assigned inside drawStages and keep their
     * last drawn position between frames.
     */
    private final RectF btnStagePrev;
    private final RectF btnStageNext;
    private final RectF btnStagePlay;

    // Modal button rects
    private final RectF btnModalPrimary;
    /**
     * Victory modal buttons. In stage mode all three are laid out; in other modes the tertiary
     * rect is emptied.
     */
    private final RectF btnModalSecondary;
    private final RectF btnModalTertiary;

    // ── Android objects ───────────────────────────────────────────────────────
    private final Paint  paint;
    private final Paint  strokePaint;
    private final MonetizationManager monetization;

    // ── Theme palette ─────────────────────────────────────────────────────────
    private static class ThemePalette {
        /**
         * Immutable theme description: a display name, a subtitle, a cost, background and board
         * colours, an accent colour and the block colour array.
         */
        final String name, subtitle;
        final int cost, bgTop, bgBot, boardBg, cellEmpty, cellStroke, accent;
        final int[] blocks;
        /**
         * Stores the block array reference directly, so later changes to the passed array show
         * through this palette.
         */
        ThemePalette(String name, String subtitle, int cost,
                     int bgTop, int bgBot, int boardBg,
                     int cellEmpty, int cellStroke, int accent,
                     int[] blocks) {
            this.name=name; this.subtitle=subtitle; this.cost=cost;
            this.bgTop=bgTop; this.bgBot=bgBot; this.boardBg=boardBg;
            this.cellEmpty=cellEmpty; this.cellStroke=cellStroke;
            this.accent=accent; this.blocks=blocks;
        }
    }

// ─────────────────────────────────────────────────────────────────────────────
//  STAGE SELECTOR — 3 × 5 grid, 15 stages per page, stages above 30 are ∞
// ─────────────────────────────────────────────────────────────────────────────
    private void drawStages(Canvas c, ThemePalette t, float s) {
        // Uses pageStart = stageBrowserPage*15+1, so page 0 shows stages 1–15, page 1 shows 16–30,
        // and page 2 onward shows stages above 30.
        drawSubHeader(c, "ADVENTURE STAGES", s);
        float sidePad = 42 * s;
        // Reserves space at the bottom for the ad banner; a thin margin is kept when ads have been
        // removed.
        float adH = monetization.areAdsRemoved() ? 28*s : 186*s;
        float gridTop = 180*s, gap = 18*s;

        float heroH = 152 * s;
        // The available height is floored at 820*s, so uiScale never drops below about 0.52. For
        // example, with s=1, viewH=1400 and ads shown: contentH=1400-186-180=1034, giving
        // uiScale≈0.654. A taller screen caps uiScale at 1.
        float contentH = Math.max(820*s, viewH - adH - gridTop);
        float uiScale = Math.min(1f, contentH / (1580*s));
        int pageStart = stageBrowserPage * 15 + 1;
        int pageEnd   = pageStart + 14;
        // A page is treated as infinite from its first stage, and infinite play counts as unlocked
        // once adventureStage passes 30.
        boolean isInfPage = pageStart > 30;
        boolean infUnlocked = adventureStage > 30;

        RectF hero = new RectF(sidePad, gridTop, viewW - sidePad, gridTop + heroH * uiScale);
        int heroColor = isInfPage ? Color.rgb(192,132,252) : Color.rgb(250,204,21);
        drawStyledCard(c, hero, heroColor, 26*s*uiScale, s);
        drawOutlinedText(c, isInfPage ? "∞  INFINITE PROCEDURAL MODE · " + pageStart + "–" + pageEnd :
                "HANDCRAFTED CAMPAIGN · STAGES " + pageStart + "–" + pageEnd,
                hero.centerX(), hero.top + 56*s*uiScale, 31*s*uiScale,
                isInfPage ? Color.rgb(233,213,255) : Color.rgb(253,224,71), Paint.Align.CENTER);
        // Outside infinite mode the star total is shown against 90, which is 30 handcrafted stages
        // at up to 3 stars each.
        drawText(c, infUnlocked ? "★ " + getTotalStars() + " STARS  ·  UNLOCKED STAGE " + adventureStage + " (∞ ACTIVE!)" :
                "★ " + getTotalStars() + " / 90 STARS  ·  CLEAR STAGE 30 FOR ∞ INFINITE",
                hero.centerX(), hero.top + 108*s*uiScale, 25*s*uiScale, Color.rgb(203,213,225), Paint.Align.CENTER);

        float gridY = hero.bottom + 24*s*uiScale;
        float tileGap = gap * uiScale;
        // Tile width is scaled only by s and not by uiScale, so short screens shrink tiles
        // vertically while the three columns still fill the width.
        float tileW = (viewW - sidePad*2 - gap*2) / 3f;
        float tileH = 170*s*uiScale;

        // Fills a 3×5 grid row by row. For example, i=7 gives col 1 and row 2, which is stage
        // pageStart+7.
        for (int i = 0; i < 15; i++) {
            int col = i % 3, row = i / 3;
            int stageNum = pageStart + i;
            float tx = sidePad + col * (tileW + gap);
            float ty = gridY + row * (tileH + tileGap);
            stageTileRects[i].set(tx, ty, tx + tileW, ty + tileH);

            // A stage is playable when it is at or below adventureStage, and the stage equal to it
            // is the newest one, tagged "NEW".
            boolean unlocked = stageNum <= adventureStage;
            boolean isCurrent = stageNum == adventureStage;
            boolean isSelected = stageNum == selectedAdventureStage;
            boolean isInf = stageNum > 30;
            int s3 = getStageStars(stageNum);

            BrikkoEngine.StageDef def = BrikkoEngine.getStageDef(stageNum);
            // Top colour priority: selected first, then locked, then infinite, then current, and
            // otherwise cleared.
            int topColor = isSelected ? Color.rgb(56,189,248) :
                    (!unlocked ? Color.rgb(51,65,85) : (isInf ? Color.rgb(192,132,252) : (isCurrent ? Color.rgb(250,204,21) : Color.rgb(52,211,153))));
            drawStyledCard(c, stageTileRects[i], topColor, 22*s*uiScale, s);
            if (isSelected) {
                strokePaint.setStyle(Paint.Style.STROKE); strokePaint.setStrokeWidth(5*s); strokePaint.setColor(Color.rgb(125,211,252));
                c.drawRoundRect(stageTileRects[i], 22*s*uiScale, 22*s*uiScale, strokePaint);
            }
            // The ∞ badge takes priority over NEW, so a current stage above 30 shows only ∞.
            if (isInf) {
                drawOutlinedText(c, "∞", stageTileRects[i].right - 26*s, stageTileRects[i].top + 36*s*uiScale, 28*s*uiScale, unlocked?Color.rgb(216,180,254):Color.rgb(100,116,139), Paint.Align.CENTER);
            } else if (isCurrent) {
                drawOutlinedText(c, "NEW", stageTileRects[i].right - 40*s, stageTileRects[i].top + 32*s*uiScale, 20*s*uiScale, Color.rgb(253,224,71), Paint.Align.CENTER);
            }

            if (unlocked) {
                drawOutlinedText(c, String.valueOf(stageNum), stageTileRects[i].centerX(), stageTileRects[i].top + 66*s*uiScale, 46*s*uiScale, isSelected ? Color.rgb(125,211,252) : Color.WHITE, Paint.Align.CENTER);
                drawText(c, truncate(def.title, 13), stageTileRects[i].centerX(), stageTileRects[i].top + 106*s*uiScale, 21*s*uiScale, Color.rgb(186,204,230), Paint.Align.CENTER);
                // Builds three star glyphs, filled up to the stage's count. For example, 2 stars
                // gives "★ ★ ☆"; any count above 0 draws them in gold.
                drawOutlinedText(c, (s3 >= 1 ? "★" : "☆") + " " + (s3 >= 2 ? "★" : "☆") + " " + (s3 >= 3 ? "★" : "☆"), stageTileRects[i].centerX(), stageTileRects[i].bottom - gap * uiScale, 28*s*uiScale, s3 > 0 ? Color.rgb(250,204,21) : Color.rgb(100,116,139), Paint.Align.CENTER);
            } else {
                drawOutlinedText(c, String.valueOf(stageNum), stageTileRects[i].centerX(), stageTileRects[i].top + 68*s*uiScale, 42*s*uiScale, Color.rgb(100,116,139), Paint.Align.CENTER);
                drawText(c, "🔒 LOCKED", stageTileRects[i].centerX(), stageTileRects[i].bottom - 34*s*uiScale, 23*s*uiScale, Color.rgb(100,116,139), Paint.Align.CENTER);
            }
        }

        // Places the details card just below the fifth tile row, which is why the row count 5
        // appears here.
        float detailsY = gridY + (tileH + tileGap) * 5 + 8*s*uiScale;
        RectF details = new RectF(sidePad, detailsY, viewW - sidePad, detailsY + 128*s*uiScale);
        // The details card and the PLAY button describe the selected stage, not the page being
        // browsed.
        BrikkoEngine.StageDef selDef = BrikkoEngine.getStageDef(selectedAdventureStage);
        drawStyledCard(c, details, selDef.isInfinite ? Color.rgb(192,132,252) : Color.rgb(56,189,248), 22*s*uiScale, s);
        drawOutlinedText(c, selDef.isInfinite ? "STAGE " + selDef.stageNum + " ∞ · " + selDef.title.toUpperCase(Locale.US) : "STAGE " + selDef.stageNum + " · " + selDef.title.toUpperCase(Locale.US), details.centerX(), details.top + 52*s*uiScale, 32*s*uiScale, Color.WHITE, Paint.Align.CENTER);
        drawText(c, selDef.chapterName + "  ·  ◆ " + selDef.gemsTarget + " GEMS  ·  +" + selDef.rewardAgs + " AGS", details.centerX(), details.top + 98*s*uiScale, 25*s*uiScale, Color.rgb(253,224,71), Paint.Align.CENTER);

        float navGap = 20*s*uiScale;
        float navY = details.bottom + navGap;
        float navH = 100*s*uiScale;
        float navW = 248*s;
        // At least two pages are always counted; more are added as adventureStage grows. For
        // example, adventureStage=47 gives 47/15+1=4.
        int totalPages = Math.max(2, adventureStage / 15 + 1);

        btnStagePrev.set(sidePad, navY, sidePad + navW, navY + navH);
        btnStageNext.set(viewW - sidePad - navW, navY, viewW - sidePad, navY + navH);

        boolean hasPrev = stageBrowserPage > 0;
        // NEXT looks enabled while the page index is below totalPages; only the colours change
        // here, since this method does not handle taps.
        boolean hasNext = stageBrowserPage < totalPages;

        draw3DGameButton(c, btnStagePrev, hasPrev ? Color.rgb(71,85,105) : Color.rgb(30,41,59), hasPrev ? Color.rgb(41,53,72) : Color.rgb(19,27,46), Color.rgb(15,23,42), navGap, s);
        drawOutlinedText(c, "◀  PREV", btnStagePrev.centerX(), btnStagePrev.centerY() + 11*s*uiScale, 30*s*uiScale, hasPrev ? Color.WHITE : Color.rgb(100,116,139), Paint.Align.CENTER);

        // Handcrafted pages read "PAGE n / 2 + ∞" with a 1-based n; infinite pages show only their
        // number.
        drawOutlinedText(c, isInfPage ? "∞ PAGE " + (stageBrowserPage + 1) : "PAGE " + (stageBrowserPage + 1) + " / 2 + ∞", viewW * 0.5f, navY + navH * 0.62f, 30*s*uiScale, isInfPage ? Color.rgb(216,180,254) : Color.WHITE, Paint.Align.CENTER);

        RectF rectNext = btnStageNext;
        draw3DGameButton(c, rectNext, hasNext ? Color.rgb(139,92,246) : Color.rgb(30,41,59), Color.rgb(hasNext ? 88 : 19, hasNext ? 28 : 27, hasNext ? 135 : 46), Color.rgb(15,23,42), navGap, s);
        // The label on page 1 warns that the next page moves into infinite stages.
        drawOutlinedText(c, stageBrowserPage == 1 ? "∞ NEXT ▶" : "NEXT  ▶", btnStageNext.centerX(), btnStageNext.centerY() + 11*s*uiScale, 30*s*uiScale, hasNext ? Color.WHITE : Color.rgb(100,116,139), Paint.Align.CENTER);

        float playY = navY + navH + navGap;
        // The PLAY button spans the full content width, and its colours switch to purple for
        // infinite stages.
        btnStagePlay.set(sidePad, playY, viewW - sidePad, playY + 126*s*uiScale);
        RectF rectPlay = btnStagePlay;
        draw3DGameButton(c, rectPlay, selDef.isInfinite ? Color.rgb(168,85,247) : Color.rgb(16,185,129), selDef.isInfinite ? Color.rgb(107,33,168) : Color.rgb(5,150,105), selDef.isInfinite ? Color.rgb(76,29,149) : Color.rgb(4,102,74), 26*s*uiScale, s);
        drawOutlinedText(c, "▶  PLAY STAGE " + selDef.stageNum + (selDef.isInfinite ? " ∞" : ""), btnStagePlay.centerX(), btnStagePlay.centerY() + 14*s*uiScale, 42*s*uiScale, Color.WHITE, Paint.Align.CENTER);
        drawSubScreenAdBanner(c, sidePad, s);
    }

// ─────────────────────────────────────────────────────────────────────────────
//  MODAL VICTORY OVERLAY
// ─────────────────────────────────────────────────────────────────────────────
    private void drawVictoryOverlay(Canvas c, float s) {
        // Dims the whole screen first, so the panel and its buttons are drawn over a translucent
        // layer above the game.
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(210,6,12,26));
        c.drawRect(0,0,viewW,viewH,paint);

        // Mode 1 is stage play and mode 2 the daily puzzle; any other mode takes the non-stage
        // layout.
        boolean isStage = engine.mode == 1;
        // Winning stage 30 is the unlocking win, which gets a taller panel, a purple accent and an
        // extra banner.
        boolean isInfiniteVictory = isStage && engine.adventureStage == 30;
        // Heights are in design units and scaled by s before centring. For example, with s=1 and
        // viewH=1600, a normal stage win gives py=(1600-800)/2=400.
        float panelH = isStage ? (isInfiniteVictory ? 860 : 800) : 690; float py = (viewH-panelH*s)*.5f;
        RectF panel = new RectF(74*s, py, viewW-74*s, py+panelH*s);
        drawStyledCard(c,panel,isInfiniteVictory?Color.rgb(192,132,252):Color.rgb(250,204,21),32*s,s);

        drawOutlinedText(c,engine.mode==2?"DAILY PUZZLE CLEARED!":
                "STAGE " + engine.adventureStage + (engine.adventureStage>30?" ∞ CLEARED!":" CLEARED!"),panel.centerX(),py+96*s,46*s,Color.rgb(253,224,71),Paint.Align.CENTER);

        // Stage wins always show between 1 and 3 stars even if lastVictoryStars is out of range;
        // other modes always show 3.
        int stars = isStage ? Math.max(1, Math.min(3, lastVictoryStars)) : 3;
        drawOutlinedText(c,(stars>=1?"★":"☆")+"  "+(stars>=2?"★":"☆")+"  "+(stars<3?"☆":"★"),panel.centerX(),py+184*s,72*s,Color.rgb(250,204,21),Paint.Align.CENTER);

        if (isStage && engine.currentStageDef != null) {
            drawText(c, engine.currentStageDef.title.toUpperCase(Locale.US) + "  ·  +" + engine.currentStageDef.rewardAgs + " AGS",
                    panel.centerX(), py + 244*s, 30*s, Color.rgb(125,211,252), Paint.Align.CENTER);
        }
        drawText(c,"SCORE: "+engine.score+"   ·   MAX COMBO ×"+Math.max(1,engine.maxCombo),panel.centerX(),py+(isStage?290:278)*s,32*s,Color.WHITE,Paint.Align.CENTER);

        // The unlock banner pushes every button down by 80*s, so it sits between the score line
        // and the primary button.
        float btnY = py + (isStage?344:348)*s;
        if (isInfiniteVictory) {
            RectF infPill = new RectF(panel.left+54*s, btnY-12*s, panel.right-54*s, btnY+56*s);
            drawGlossyPill(c,infPill,Color.rgb(139,92,246),Color.rgb(88,28,135),22*s);
            drawOutlinedText(c,"∞  INFINITE MODE UNLOCKED!",infPill.centerX(),infPill.centerY()+11*s,30*s,Color.rgb(254,240,138),Paint.Align.CENTER);
            btnY += 80*s;
        }

        // The primary button advances to the next stage in stage mode, and its label gets ∞ once
        // that stage passes 30. In the daily puzzle it reads PLAY CLASSIC.
        btnModalPrimary.set(panel.left+54*s, btnY, panel.right-54*s, btnY+132*s);
        draw3DGameButton(c,btnModalPrimary,isInfiniteVictory?Color.rgb(168,85,247):Color.rgb(16,185,129),isInfiniteVictory?Color.rgb(107,33,168):Color.rgb(5,150,105),isInfiniteVictory?Color.rgb(76,29,149):Color.rgb(4,102,74),26*s,s);
        drawOutlinedText(c,engine.mode==2?"PLAY CLASSIC":"NEXT STAGE "+(engine.adventureStage+1)+(engine.adventureStage+1>30?" ∞ ▶":" ▶"),btnModalPrimary.centerX(),btnModalPrimary.centerY()+14*s,40*s,Color.WHITE,Paint.Align.CENTER);
        // The stage layout stacks three buttons: next stage, the stages map, and home.
        if (isStage) {
            btnModalSecondary.set(panel.left+54*s, btnModalPrimary.bottom+24*s, panel.right-54*s, btnModalPrimary.bottom+142*s);
            draw3DGameButton(c,btnModalSecondary,Color.rgb(14,165,233),Color.rgb(3,105,161),Color.rgb(12,74,110),24*s,s);
            drawOutlinedText(c,"STAGES MAP (30 + ∞)",btnModalSecondary.centerX(),btnModalSecondary.centerY()+13*s,36*s,Color.WHITE,Paint.Align.CENTER);
            btnModalTertiary.set(panel.left+54*s, btnModalSecondary.bottom+22*s, panel.right-54*s, btnModalSecondary.bottom+134*s);
            draw3DGameButton(c,btnModalTertiary,Color.rgb(71,85,105),Color.rgb(41,53,72),Color.rgb(23,31,46),24*s,s);
            drawOutlinedText(c,"HOME HUB",btnModalTertiary.centerX(),btnModalTertiary.centerY()+13*s,36*s,Color.WHITE,Paint.Align.CENTER);
        } else {
            // With no stages map, the secondary button becomes HOME HUB, and the tertiary rect is
            // emptied so it no longer covers any area.
            btnModalSecondary.set(panel.left+54*s, btnModalPrimary.bottom+28*s, panel.right-54*s, btnModalPrimary.bottom+148*s);
            btnModalTertiary.setEmpty();
            draw3DGameButton(c,btnModalSecondary,Color.rgb(71,85,105),Color.rgb(41,53,72),Color.rgb(23,31,46),24*s,s);
            drawOutlinedText(c,"HOME HUB",btnModalSecondary.centerX(),btnModalSecondary.centerY()+13*s,38*s,Color.WHITE,Paint.Align.CENTER);
        }
    }

}
