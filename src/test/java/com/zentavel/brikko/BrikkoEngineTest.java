/*
 * Tests BrikkoEngine's rules directly: placing and clearing lines, combos, all clears, gems and
 * frozen blocks, the three boosters, game over and revive, and the fixed daily and stage boards.
 * Each test starts from a fresh classic run with one stray block at the corner and a tray of
 * single-cell pieces, then fills the board arrays by hand so it can predict the cleared cells,
 * points and coins of the next move.
 */
package com.zentavel.brikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** The engine's play rules, driven the way BrikkoGameView drives the engine. */
public class BrikkoEngineTest {

    private BrikkoEngine e;

    @Before
    public void setUp() {
        e = new BrikkoEngine();
        e.startClassic();
        e.board[7][7] = 1;   // a stray block, so clears are not all clears unless a test wants one
        giveSingles();
    }

    private void giveSingles() {
        // Three one-cell pieces, so any empty cell can take a placement.
        for (int i = 0; i < 3; i++) e.tray[i] = new BrikkoEngine.Piece("1", 2);
    }

    /** Fills row r except column skip with plain blocks. */
    private void fillRowExcept(int r, int skip) {
        // Only empty cells are filled, so existing blocks and frozen cells keep their values.
        for (int c = 0; c < 8; c++) if (c != skip && e.board[r][c] == 0) e.board[r][c] = 3;
    }

    // ─── placing, clearing, combos ───────────────────────────────

    @Test
    public void placementClearsARowAndAColumnAtOnce() {
        fillRowExcept(0, 0);
        for (int r = 1; r < 8; r++) e.board[r][0] = 4;
        boolean[] rows = new boolean[8], cols = new boolean[8];
        // previewClears marks, before placing, which rows and columns the placement would
        // complete.
        e.previewClears(e.tray[0], 0, 0, rows, cols);
        assertTrue(rows[0] && cols[0] && !rows[1] && !cols[7]);
        BrikkoEngine.MoveResult res = e.placePiece(0, 0, 0);
        assertTrue(res.placed);
        assertEquals(2, res.linesCleared);
        // Row 0 and column 0 share cell (0,0), so 8 + 8 - 1 = 15 cells are cleared.
        assertEquals(15, res.clearedCells.size());
        // 161 points expected: 1 plus 80 for each of the two lines.
        assertEquals(1 + 80 * 2, res.pointsGained);
        assertEquals(0, e.board[0][5] + e.board[5][0]);
        assertEquals(1, e.board[7][7]);
        assertTrue(e.tray[0].used);
        assertFalse(e.placePiece(0, 3, 3).placed);   // a used piece does not place again
    }

    @Test
    public void comboCountsClearingPlacementsAndPaysPointsAndCoins() {
        BrikkoEngine.MoveResult res = null;
        // Each pass completes a new row with a fresh single, so the combo rises by one per
        // placement.
        for (int r = 0; r < 3; r++) {
            fillRowExcept(r, 0);
            giveSingles();
            res = e.placePiece(0, r, 0);
            assertEquals(r + 1, res.comboCount);
        }
        assertEquals(1 + 240, res.pointsGained);     // one line at combo 3 is 240
        // Three coins come from the combo of 3, the same bonus the stage test adds once the combo
        // is at least 2.
        assertEquals(3, res.coinsEarned);
        // A placement that clears nothing resets the combo to 0 but leaves the maximum combo and
        // the line total.
        res = e.placePiece(1, 5, 5);
        assertEquals(0, res.comboCount);
        assertEquals(0, e.combo);
        assertEquals(3, e.maxCombo);
        assertEquals(3, e.totalLinesCleared);
    }

    @Test
    public void clearingTheWholeBoardIsAnAllClear() {
        // Removing the stray block lets the row clear empty the whole board.
        e.board[7][7] = 0;
        fillRowExcept(0, 0);
        BrikkoEngine.MoveResult res = e.placePiece(0, 0, 0);
        assertTrue(res.allClear);
        // One line at combo 1 (80) plus the 1 for the placement plus 500 for the all clear gives
        // 581.
        assertEquals(1 + 80 + 500, res.pointsGained);
        assertEquals(581, e.score);
    }

    // ─── gems and frozen blocks ──────────────────────────────────

    /** Clears the row of each remaining gem with a single until the run is won. */
    private BrikkoEngine.MoveResult clearAllGems() {
        BrikkoEngine.MoveResult res = null;
        while (!e.stageWon) {
            int gemRow = -1;
            // Searches rows top down and stops at the first row that holds a gem (special value
            // 1).
            for (int r = 0; r < 8 && gemRow < 0; r++) {
                for (int c = 0; c < 8; c++) if (e.special[r][c] == 1) gemRow = r;
            }
            int hole = -1;
            // Takes the last empty cell of that row as the hole; this relies on the row not
            // already being full, which the no-full-line check for stage boards supports.
            for (int c = 0; c < 8; c++) if (e.board[gemRow][c] == 0) hole = c;
            fillRowExcept(gemRow, hole);
            giveSingles();
            res = e.placePiece(0, gemRow, hole);
        }
        return res;
    }

    @Test
    public void collectingTheGemTargetWinsTheStageWithItsReward() {
        e.startAdventure(1);
        int gemsOnBoard = 0;
        for (int[] row : e.special) for (int v : row) if (v == 1) gemsOnBoard++;
        assertEquals(e.gemsTarget, gemsOnBoard);

        BrikkoEngine.MoveResult res = clearAllGems();
        assertTrue(res.stageVictory);
        assertEquals(e.gemsTarget, e.gemsCollected);
        // The stage reward is paid in the winning move, plus the combo bonus when the combo is 2
        // or more.
        assertEquals(BrikkoEngine.getStageDef(1).rewardAgs + (res.comboCount >= 2 ? res.comboCount : 0), res.coinsEarned);
        assertFalse(e.gameOver);
        assertEquals(3, e.computeVictoryStars());

        e.startDaily(20250101);
        res = clearAllGems();
        // A daily win pays only the combo bonus, because the daily reward is added by the view and
        // not by the engine.
        assertEquals(res.comboCount >= 2 ? res.comboCount : 0, res.coinsEarned);   // the view pays the daily bonus
    }

    @Test
    public void frozenBlockInAClearedLineThawsAndStays() {
        e.board[0][3] = 5;
        e.special[0][3] = 2;
        fillRowExcept(0, 0);
        BrikkoEngine.MoveResult res = e.placePiece(0, 0, 0);
        assertEquals(1, res.linesCleared);
        // The frozen block stays in the line, so only 7 of its 8 cells are cleared.
        assertEquals(7, res.clearedCells.size());
        assertEquals(5, e.board[0][3]);
        // The block keeps its colour while losing its frozen mark.
        assertEquals(0, e.special[0][3]);
    }

    // ─── boosters ────────────────────────────────────────────────

    @Test
    public void bombClearsTheThreeByThreeAroundTheCell() {
        e.board[3][3] = 1;
        e.board[5][5] = 2;
        e.board[4][4] = 3;
        e.special[4][4] = 1;
        e.board[6][6] = 4;
        BrikkoEngine.MoveResult res = e.useBomb(4, 4);
        // Of the occupied cells, only (3,3), (4,4) and (5,5) lie in the 3x3 around (4,4); (6,6) is
        // outside it.
        assertEquals(3, res.clearedCells.size());
        assertEquals(30, res.pointsGained);
        // The gem at the bomb's centre counts as collected.
        assertEquals(1, e.gemsCollected);
        assertEquals(0, e.board[3][3] + e.board[4][4] + e.board[5][5]);
        assertEquals(4, e.board[6][6]);
    }

    @Test
    public void zapClearsTheRowAndColumnOfTheCell() {
        e.board[2][0] = 1;
        e.board[2][7] = 1;
        e.board[0][5] = 1;
        e.board[6][5] = 1;
        e.board[2][5] = 1;
        e.board[3][3] = 1;
        BrikkoEngine.MoveResult res = e.useLineZap(2, 5);
        // Row 2 holds (2,0), (2,5) and (2,7), and column 5 adds (0,5) and (6,5): five distinct
        // cells.
        assertEquals(5, res.clearedCells.size());
        assertEquals(1, e.board[3][3]);
        assertEquals(1, e.board[7][7]);
    }

    @Test
    public void rerollDealsAFreshTrayThatFits() {
        BrikkoEngine.Piece old = e.tray[0];
        e.tray[0].used = true;
        e.useReroll();
        for (BrikkoEngine.Piece p : e.tray) {
            assertFalse(p.used);
            assertTrue(e.canPlaceAnywhere(p));
        }
        assertNotSame(old, e.tray[0]);
    }

    // ─── game over and revive ────────────────────────────────────

    @Test
    public void noMovesEndsTheRunAndReviveClearsTheCentreOnce() {
        // A checkerboard: every 2x2 square covers two filled cells, so the two 2x2 pieces can
        // never fit.
        for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) e.board[r][c] = (r + c) % 2 == 0 ? 1 : 0;
        e.tray[1] = new BrikkoEngine.Piece("11/11", 1);
        e.tray[2] = new BrikkoEngine.Piece("11/11", 1);
        // Placing the single on an empty cell of row 0 leaves only the 2x2 pieces, which ends the
        // run.
        BrikkoEngine.MoveResult res = e.placePiece(0, 0, 1);
        assertTrue(res.noMovesLeft);
        assertTrue(e.gameOver);

        int scoreBefore = e.score;
        res = e.reviveClearCenter();
        // The centre 4x4 (rows and columns 2 to 5) holds 8 checkerboard blocks, all of them
        // cleared.
        assertEquals(8, res.clearedCells.size());
        assertFalse(e.gameOver);
        assertTrue(e.reviveUsed);
        assertEquals(scoreBefore, e.score);
        for (int r = 2; r < 6; r++) for (int c = 2; c < 6; c++) assertEquals(0, e.board[r][c]);
        // After the revive, every tray piece is unused and fits somewhere on the board.
        for (BrikkoEngine.Piece p : e.tray) assertTrue(!p.used && e.canPlaceAnywhere(p));
    }

    // ─── daily board and stages ──────────────────────────────────

    @Test
    public void dailyBoardIsTheSameForADateAndDiffersForAnother() {
        BrikkoEngine a = new BrikkoEngine(), b = new BrikkoEngine(), other = new BrikkoEngine();
        a.startDaily(20250314);
        b.startDaily(20250314);
        other.startDaily(20250315);
        // The same day key must give an identical board, special marks and tray in both colour and
        // shape.
        assertTrue(Arrays.deepEquals(a.board, b.board));
        assertTrue(Arrays.deepEquals(a.special, b.special));
        for (int i = 0; i < 3; i++) {
            assertTrue(Arrays.deepEquals(a.tray[i].cells, b.tray[i].cells));
            assertEquals(a.tray[i].colorIdx, b.tray[i].colorIdx);
        }
        // A different day key must give a different board.
        assertFalse(Arrays.deepEquals(a.board, other.board));
        assertEquals(2, a.mode);
    }

    @Test
    public void stagesOneToThirtyAreTheCampaignAndAboveIsInfinite() {
        BrikkoEngine.StageDef s1 = BrikkoEngine.getStageDef(1), s30 = BrikkoEngine.getStageDef(30), s31 = BrikkoEngine.getStageDef(31);
        assertFalse(s1.isInfinite);
        assertFalse(s30.isInfinite);
        assertTrue(s31.isInfinite);
        assertEquals(31, s31.stageNum);
        // Gem targets and rewards grow from stage 1 to 30, and stage 31 is the first infinite
        // stage.
        assertTrue(s1.gemsTarget < s30.gemsTarget && s30.gemsTarget <= s31.gemsTarget);
        assertTrue(s1.rewardAgs < s30.rewardAgs && s30.rewardAgs < s31.rewardAgs);
        assertFalse(s1.title.isEmpty() || s1.chapterName.equals(s30.chapterName));

        // A stage lays out the same board every time, with frozen blocks past chapter one and no full line.
        BrikkoEngine again = new BrikkoEngine();
        // Stage 31 is laid out twice so the two boards can be compared.
        e.startAdventure(31);
        again.startAdventure(31);
        assertTrue(Arrays.deepEquals(e.board, again.board));
        assertTrue(Arrays.deepEquals(e.special, again.special));
        int frozen = 0;
        for (int[] row : e.special) for (int v : row) if (v == 2) frozen++;
        assertTrue(frozen > 0);
        for (int i = 0; i < 8; i++) {
            int inRow = 0, inCol = 0;
            for (int j = 0; j < 8; j++) {
                if (e.board[i][j] != 0) inRow++;
                if (e.board[j][i] != 0) inCol++;
            }
            // No row or column of the layout is full.
            assertTrue(inRow < 8 && inCol < 8);
        }
    }
}
