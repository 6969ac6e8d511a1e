/*
 * Plays the game through BrikkoGameView's touch handling, rewriting the engine's board, specials
 * and tray by reflection to set up exact positions. Helpers build boards where one drop clears row
 * 0, reaches the gem goal or leaves no move. Tray pieces are then dragged with real touch events,
 * so snapping, scoring, rewards, boosters, revive and the modal overlays all run. Wallet figures
 * start from the 120 AGS of a fresh launch, and restart() shows what the preferences keep.
 */
package com.zentavel.brikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Classic, adventure and daily play through the view as MainActivity joins it: drags, boosters, overlays. */
public class PlayTest extends GameTestBase {

    private BrikkoEngine engine() {
        return get(view, "engine");
    }

    private int wallet() {
        return get(view, "walletAgs");
    }

    /** From the guide to home, then the named home button, then one frame of the new screen. */
    private void fromHome(String button) {
        // It assumes the guide is the current screen, which holds only right after launch.
        tap("btnOnboardSkip");
        tap(button);
        frames(1);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Picks tray piece i up, moves the finger to where the piece snaps at (row, col), lets go. */
    private void drag(int i, int row, int col) {
        RectF slot = ((RectF[]) get(view, "traySlots"))[i];
        BrikkoEngine.Piece p = engine().tray[i];
        float cell = get(view, "cellSize"), left = get(view, "boardLeft"), top = get(view, "boardTop");
        // x is the piece's centre column and y its centre row plus two cells: a 1×1 at (0,0) is
        // released at (left + 0.5·cell, top + 2.5·cell). The asserts after each drag show the
        // piece then lands at (row, col).
        float x = left + (col + p.cols * 0.5f) * cell, y = top + (row + p.rows * 0.5f + 2f) * cell;
        touch(MotionEvent.ACTION_DOWN, slot.centerX(), slot.centerY());
        touch(MotionEvent.ACTION_MOVE, (slot.centerX() + x) / 2, (slot.centerY() + y) / 2);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    private float[] cellCentre(int row, int col) {
        float cell = get(view, "cellSize"), left = get(view, "boardLeft"), top = get(view, "boardTop");
        return new float[]{left + (col + 0.5f) * cell, top + (row + 0.5f) * cell};
    }

    /**
     * Empties all 8×8 cells and their special markers; the tray is left alone.
     */
    private void clearBoard() {
        for (int r = 0; r < 8; r++) {
            Arrays.fill(engine().board[r], 0);
            Arrays.fill(engine().special[r], 0);
        }
    }

    private void tray(String... shapes) {
        // Puts three new, unused pieces in the tray; rows of a shape are split by '/', so "11/11"
        // is a 2×2.
        for (int i = 0; i < 3; i++) engine().tray[i] = new BrikkoEngine.Piece(shapes[i], 2);
    }

    /** Row 0 full but (0,0), a stray block at (7,7); a single dropped at (0,0) clears the row. */
    private void oneDropClearsRow0() {
        clearBoard();
        for (int c = 1; c < 8; c++) engine().board[0][c] = 3;
        engine().board[7][7] = 4;
        tray("1", "1", "1");
    }

    /** As above, with the last missing gem at (0,7): the drop wins the stage or the daily. */
    private void oneDropWins() {
        oneDropClearsRow0();
        engine().special[0][7] = 1;
        // Clearing row 0 picks up the gem at (0,7), taking gemsCollected from target − 1 to the
        // target.
        engine().gemsCollected = engine().gemsTarget - 1;
        drag(0, 0, 0);
    }

    /** Two holes in every row and column, none side by side; the single at (0,0) leaves two 2×2s with no room. */
    private void oneDropEndsRun() {
        for (int r = 0; r < 8; r++) {
            Arrays.fill(engine().board[r], 3);
            Arrays.fill(engine().special[r], 0);
            // Holes at (r, r) and (r, r+4 mod 8): row 0 has them at columns 0 and 4, so once the
            // single fills (0,0), column 4 stays open and nothing clears. Holes in neighbouring
            // rows sit diagonally, never beside or above each other, so no 2×2 fits.
            engine().board[r][r] = 0;
            engine().board[r][(r + 4) % 8] = 0;
        }
        tray("1", "11/11", "11/11");
        drag(0, 0, 0);
    }

    @Test
    public void classicRunDragsSnapsClearsKeepsBestAndEndsWithNoMoves() {
        fromHome("btnPlayClassic");
        assertEquals(BrikkoGameView.SCR_PLAY, screen());
        assertEquals(0, engine().mode);
        oneDropClearsRow0();
        drag(0, 7, 7);                                   // over a filled cell: no snap, nothing placed
        assertFalse(engine().tray[0].used);
        drag(0, 0, 0);
        assertTrue(engine().tray[0].used);
        assertEquals(0, engine().board[0][3]);           // row 0 cleared
        // 81 = 1 for the placed cell + 80 for the cleared row, and the best score follows it at
        // once.
        assertEquals(1 + 80, engine().score);
        assertEquals(81, (int) get(view, "bestClassicScore"));
        assertEquals(120, wallet());                     // a single clear pays no coins

        oneDropEndsRun();
        assertTrue(engine().gameOver);
        assertEquals(BrikkoGameView.SCR_PLAY, screen());
        restart();
        // The ending drop added 1 more, so the best of 82 is read back from storage by the
        // relaunched view.
        assertEquals(82, (int) get(view, "bestClassicScore"));
    }

    @Test
    public void adventureStageFromBrowserReachesGemGoalPaysAndUnlocksNext() {
        fromHome("btnHomeAdvMap");
        assertEquals(BrikkoGameView.SCR_STAGES, screen());
        tap("btnStagePlay");
        frames(1);
        assertEquals(1, engine().mode);
        assertEquals(1, engine().adventureStage);
        oneDropWins();
        assertTrue(engine().stageWon);
        // One drop that reaches the gem goal earns 3 stars, kept for stage 1. It also pays the
        // stage's rewardAgs and unlocks stage 2, both in memory and in adv_stage.
        assertEquals(3, (int) get(view, "lastVictoryStars"));
        Map<Integer, Integer> stars = get(view, "stageStars");
        assertEquals(3, (int) stars.get(1));
        assertEquals(120 + BrikkoEngine.getStageDef(1).rewardAgs, wallet());
        assertEquals(2, (int) get(view, "adventureStage"));
        assertEquals(2, prefs().getInt("adv_stage", 0));
        tap("btnModalPrimary");                          // NEXT STAGE 2 on the victory overlay
        frames(1);
        assertEquals(2, engine().adventureStage);
        assertFalse(engine().stageWon);
    }

    @Test
    public void browserKeepsLockedTilesShutAndStage30OpensInfiniteStages() {
        fromHome("btnHomeAdvMap");
        RectF[] tiles = get(view, "stageTileRects");
        // Only stage 1 is open at first, so stage 2's tile answers with a toast, and the play
        // button still starts stage 1.
        tapAt(tiles[1].centerX(), tiles[1].centerY());   // stage 2, locked
        assertEquals("Clear Stage 1 to unlock Stage 2", ShadowToast.getTextOfLatestToast());
        tap("btnStagePlay");
        frames(1);
        assertEquals(1, engine().adventureStage);

        // Back home, the unlocked stage is forced to 30 so the browser opens stages up to 30
        // without playing them.
        tap("btnGameHome");
        set(view, "adventureStage", 30);
        tap("btnHomeAdvMap");
        frames(1);
        tap("btnStageNext");
        frames(1);
        tap("btnStageNext");                             // page 2: stages 31..45
        frames(1);
        // Pages hold 15 tiles, so tiles[0] here is stage 31, locked until stage 30 is cleared.
        tapAt(tiles[0].centerX(), tiles[0].centerY());
        assertEquals("Clear Stage 30 to unlock ∞ Infinite Procedural Mode!", ShadowToast.getTextOfLatestToast());
        // Back on page 1 (stages 16..30), tiles[14] is 16 + 14 = stage 30.
        tap("btnStagePrev");
        frames(1);
        tapAt(tiles[14].centerX(), tiles[14].centerY()); // stage 30: select, then start
        tapAt(tiles[14].centerX(), tiles[14].centerY());
        frames(1);
        assertEquals(30, engine().adventureStage);
        oneDropWins();
        // Winning stage 30 unlocks 31, and the overlay's primary button starts it as an infinite
        // stage.
        assertEquals(31, (int) get(view, "adventureStage"));
        tap("btnModalPrimary");                          // NEXT STAGE 31 ∞
        frames(1);
        assertEquals(31, engine().adventureStage);
        assertTrue(engine().currentStageDef.isInfinite);
        assertEquals(BrikkoGameView.SCR_PLAY, screen());
    }

    @Test
    public void dailyPuzzleIsTheDateSeededBoardAndItsWinCountsAndPaysOncePerDay() {
        fromHome("btnPlayDaily");
        assertEquals(2, engine().mode);
        BrikkoEngine same = new BrikkoEngine();
        // The reference engine is seeded with the local date as a yyyyMMdd integer; equal boards,
        // specials and tray cells show the daily uses that seed.
        same.startDaily(Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())));
        assertTrue(Arrays.deepEquals(same.board, engine().board));
        assertTrue(Arrays.deepEquals(same.special, engine().special));
        for (int i = 0; i < 3; i++) assertTrue(Arrays.deepEquals(same.tray[i].cells, engine().tray[i].cells));

        oneDropWins();
        assertTrue(engine().stageWon);
        // The first daily win counts once, records today's key and pays 80 AGS: 120 → 200.
        assertEquals(1, (int) get(view, "dailyWins"));
        assertEquals(RetentionEngine.localDayKey(0), get(view, "dailyClearedKey"));
        assertEquals(120 + 80, wallet());

        tap("btnModalSecondary");                        // HOME HUB, then the daily again
        frames(1);
        tap("btnPlayDaily");
        frames(1);
        oneDropWins();
        assertTrue(engine().stageWon);
        // A second win on the same day still ends the puzzle but neither counts nor pays.
        assertEquals(1, (int) get(view, "dailyWins"));
        assertEquals(120 + 80, wallet());                // a replay the same day pays nothing more
    }

    @Test
    public void boostersBoughtWithAgsBlastTheBoardAndRerollTheTray() {
        fromHome("btnPlayClassic");
        clearBoard();
        // A 3×3 block on rows and columns 2..4, plus lone blocks at (0,6), (6,0) and (7,7) to tell
        // the boosters' reach apart.
        for (int r = 2; r < 5; r++) for (int c = 2; c < 5; c++) engine().board[r][c] = 5;
        engine().board[0][6] = 5;
        engine().board[6][0] = 5;
        engine().board[7][7] = 5;
        tray("1", "1", "1");
        MonetizationManager m = get(view, "monetization");

        tap("btnBoostBomb");
        float[] p = cellCentre(3, 3);
        // Bombing (3,3) empties the 3×3 around it and leaves (0,6), outside that square.
        tapAt(p[0], p[1]);
        assertEquals(120 - m.getBombCost(), wallet());
        for (int r = 2; r < 5; r++) for (int c = 2; c < 5; c++) assertEquals(0, engine().board[r][c]);
        assertEquals(5, engine().board[0][6]);

        tap("btnBoostZap");
        p = cellCentre(0, 0);
        // (0,6) shares row 0 and (6,0) shares column 0 with the tapped (0,0), and both go, while
        // (7,7), on neither, survives.
        tapAt(p[0], p[1]);
        assertEquals(120 - m.getBombCost() - m.getZapCost(), wallet());
        assertEquals(0, engine().board[0][6] + engine().board[6][0]);
        assertEquals(5, engine().board[7][7]);

        BrikkoEngine.Piece before = engine().tray[0];
        tap("btnBoostReroll");
        assertEquals(120 - m.getBombCost() - m.getZapCost() - m.getRerollCost(), wallet());
        // Reroll puts new piece objects in the tray, checked by identity, and stays on the play
        // screen.
        assertNotSame(before, engine().tray[0]);
        assertEquals(BrikkoGameView.SCR_PLAY, screen());
    }

    @Test
    public void boosterShortOfAgsOpensTheAdPathWithoutCharging() {
        fromHome("btnPlayClassic");
        set(view, "walletAgs", 20);
        RectF reroll = get(view, "btnBoostReroll");
        // Only ACTION_DOWN is sent, and the screen has already changed, so a booster reacts on the
        // press; with 20 AGS it opens the ad modal and charges nothing.
        touch(MotionEvent.ACTION_DOWN, reroll.centerX(), reroll.centerY());
        assertEquals(BrikkoGameView.SCR_AD_MODAL, screen());
        assertEquals(20, wallet());

        set(view, "screen", BrikkoGameView.SCR_PLAY);
        // The screen was forced back to play without going through the modal; arming the bomb and
        // pressing (4,4) also ends on the ad modal with 20 AGS untouched.
        RectF bomb = get(view, "btnBoostBomb");
        touch(MotionEvent.ACTION_DOWN, bomb.centerX(), bomb.centerY());
        float[] p = cellCentre(4, 4);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        assertEquals(BrikkoGameView.SCR_AD_MODAL, screen());
        assertEquals(20, wallet());
    }

    @Test
    public void gameOverRevivesByAgsOnceThenPlayAgainAndHome() {
        fromHome("btnPlayClassic");
        oneDropEndsRun();
        assertTrue(engine().gameOver);
        frames(1);
        tap("btnModalSecondary");                        // REVIVE (40 AGS)
        assertFalse(engine().gameOver);
        assertTrue(engine().reviveUsed);
        assertEquals(120 - 40, wallet());                // reviveCoinsCost 40 from game-config.json
        assertEquals(0, engine().board[3][4]);           // the 4×4 centre is blasted

        oneDropEndsRun();
        assertTrue(engine().gameOver);
        frames(1);
        // With the revive spent, the tertiary rectangle is empty, and the secondary button becomes
        // HOME HUB, as the last tap in this test shows.
        assertTrue(((RectF) get(view, "btnModalTertiary")).isEmpty());
        tap("btnModalPrimary");                          // PLAY AGAIN (no revive offered now)
        frames(1);
        assertFalse(engine().gameOver);
        assertFalse(engine().reviveUsed);
        assertEquals(0, engine().score);
        assertEquals(80, wallet());                      // no second charge

        oneDropEndsRun();
        frames(1);
        tap("btnModalSecondary");                        // this fresh run may revive again
        assertEquals(80 - 40, wallet());
        oneDropEndsRun();
        frames(1);
        tap("btnModalSecondary");                        // HOME HUB
        assertEquals(BrikkoGameView.SCR_HOME, screen());
    }

    @Test
    public void reviveShortOfAgsIsRefusedWithAToast() {
        fromHome("btnPlayClassic");
        set(view, "walletAgs", 10);
        oneDropEndsRun();
        frames(1);
        // Secondary is REVIVE while the revive is unused; 10 AGS is short of the 40 cost, so the
        // run stays over and nothing is charged.
        tap("btnModalSecondary");
        assertEquals("Need 40 AGS — try Free Ad Revive!", ShadowToast.getTextOfLatestToast());
        assertEquals(10, wallet());
        assertTrue(engine().gameOver);
        assertFalse(engine().reviveUsed);
    }
}
