package com.zentavel.brikko;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The rules of one Brikko run: an 8×8 board, a tray of three pieces, row and column clears,
 * combos, gems and frozen blocks, the boosters and the revive. Modes: 0 classic, 1 adventure,
 * 2 daily. Board cells hold 0 (empty) or a block colour 1..6; special cells hold 0, 1 (gem) or
 * 2 (frozen block).
 */
public class BrikkoEngine {

    private static final int N = 8;
    private static final int BLOCK_POINTS = 10;      // per block removed by a booster
    private static final int LINE_POINTS = 80;       // per cleared line, times the combo
    private static final int ALL_CLEAR_BONUS = 500;
    private static final int DAILY_GEMS = 6;

    /** The piece set, rows separated by '/', '1' marking a block. */
    private static final String[] SHAPES = {
            "1", "11", "1/1", "111", "1/1/1", "1111", "1/1/1/1", "11111", "1/1/1/1/1",
            "11/11", "111/111/111",
            "10/11", "01/11", "11/10", "11/01",
            "100/100/111", "001/001/111", "111/100/100", "111/001/001",
            "10/10/11", "01/01/11", "11/10/10", "11/01/01", "100/111", "001/111", "111/100", "111/001",
            "111/010", "010/111", "10/11/10", "01/11/01",
            "110/011", "011/110", "10/11/01", "01/11/10"
    };

    private static final String[] CHAPTERS = {"Sunny Meadow", "Amber Canyon", "Frost Peaks", "Ember Forge", "Star Harbor"};
    private static final String[] TITLES = {
            "First Steps", "Green Rows", "Pebble Path", "Clover Field", "Quiet Brook", "Meadow Gate",
            "Dusty Trail", "Red Mesa", "Echo Ridge", "Sandstone", "Dry Falls", "Canyon Gate",
            "Cold Snap", "Ice Shelf", "Snowdrift", "Blue Cavern", "Hailstone", "Frost Gate",
            "Hot Coals", "Ash Fields", "Lava Run", "Cinder Pass", "Molten Core", "Forge Gate",
            "Night Dock", "Lantern Bay", "Comet Pier", "Moon Tide", "Starlight", "Harbor Gate"
    };
    private static final String[] INFINITE_A = {"Endless", "Drifting", "Shifting", "Hollow", "Silent"};
    private static final String[] INFINITE_B = {"Rift", "Void", "Maze", "Nebula", "Vault", "Spiral"};

    /** A tray piece: cells are {row, col} offsets inside a rows × cols box. */
    public static class Piece {
        public final int[][] cells;
        public final int rows;
        public final int cols;
        public final int colorIdx;
        public boolean used;

        Piece(String shape, int colorIdx) {
            String[] lines = shape.split("/");
            List<int[]> list = new ArrayList<>();
            int width = 0;
            for (int r = 0; r < lines.length; r++) {
                for (int c = 0; c < lines[r].length(); c++) {
                    if (lines[r].charAt(c) == '1') list.add(new int[]{r, c});
                }
                width = Math.max(width, lines[r].length());
            }
            this.cells = list.toArray(new int[0][]);
            this.rows = lines.length;
            this.cols = width;
            this.colorIdx = colorIdx;
        }
    }

    /** What one placement, booster or revive did. */
    public static class MoveResult {
        public boolean placed;
        public int linesCleared;
        public int comboCount;
        public boolean allClear;
        public int pointsGained;
        /** {row, col, colour} of every removed block. */
        public final List<int[]> clearedCells = new ArrayList<>();
        public int coinsEarned;
        public boolean stageVictory;
        public boolean noMovesLeft;
    }

    /** An adventure stage: 1..30 the campaign, above 30 infinite and procedural. */
    public static class StageDef {
        public final int stageNum;
        public final String title;
        public final String chapterName;
        public final int gemsTarget;
        public final int rewardAgs;
        public final boolean isInfinite;

        StageDef(int stageNum, String title, String chapterName, int gemsTarget, int rewardAgs, boolean isInfinite) {
            this.stageNum = stageNum;
            this.title = title;
            this.chapterName = chapterName;
            this.gemsTarget = gemsTarget;
            this.rewardAgs = rewardAgs;
            this.isInfinite = isInfinite;
        }
    }

    public int mode;
    public int score;
    public int combo;
    public int maxCombo;
    public int totalLinesCleared;
    public boolean gameOver;
    public boolean stageWon;
    public boolean reviveUsed;
    public int adventureStage;
    public StageDef currentStageDef;
    public int gemsCollected;
    public int gemsTarget;
    public final int[][] board = new int[N][N];
    public final int[][] special = new int[N][N];
    public final Piece[] tray = new Piece[3];

    private int piecesPlaced;
    private Random rng = new Random();

    public static StageDef getStageDef(int stage) {
        // Targets and rewards rise with the stage number, gems capped so a layout always fits.
        int gems = Math.min(16, 3 + (stage - 1) / 4);
        int reward = 25 + 5 * stage;
        if (stage > 30) {
            String title = INFINITE_A[stage % INFINITE_A.length] + " " + INFINITE_B[(stage / INFINITE_A.length) % INFINITE_B.length];
            return new StageDef(stage, title, "Infinite Rift", gems, reward, true);
        }
        return new StageDef(stage, TITLES[stage - 1], CHAPTERS[(stage - 1) / 6], gems, reward, false);
    }

    public void startClassic() {
        reset(0);
        rng = new Random();
        dealTray(false);
    }

    public void startAdventure(int stage) {
        reset(1);
        adventureStage = stage;
        currentStageDef = getStageDef(stage);
        gemsTarget = currentStageDef.gemsTarget;
        // Frozen blocks from the second chapter on; the layout is seeded by the stage number.
        int frozen = Math.min(6, (stage - 1) / 6 * 2);
        layBoard(new Random(stage * 7919L), gemsTarget, frozen);
        rng = new Random();
        dealTray(false);
    }

    /** Board and pieces both come from the date key, so everyone plays the same puzzle that day. */
    public void startDaily(int yyyymmdd) {
        reset(2);
        rng = new Random(yyyymmdd);
        gemsTarget = DAILY_GEMS;
        layBoard(rng, DAILY_GEMS, 3);
        dealTray(false);
    }

    public boolean canPlace(Piece piece, int row, int col) {
        for (int[] c : piece.cells) {
            int r = row + c[0], cc = col + c[1];
            if (r < 0 || r >= N || cc < 0 || cc >= N || board[r][cc] != 0) return false;
        }
        return true;
    }

    public boolean canPlaceAnywhere(Piece piece) {
        for (int r = 0; r <= N - piece.rows; r++) {
            for (int c = 0; c <= N - piece.cols; c++) {
                if (canPlace(piece, r, c)) return true;
            }
        }
        return false;
    }

    /** Flags the rows and columns that placing the piece at (row, col) would complete. */
    public void previewClears(Piece piece, int row, int col, boolean[] rows, boolean[] cols) {
        boolean[][] filled = occupied();
        for (int[] c : piece.cells) filled[row + c[0]][col + c[1]] = true;
        fullLines(filled, rows, cols);
    }

    public MoveResult placePiece(int trayIdx, int row, int col) {
        MoveResult res = new MoveResult();
        Piece p = tray[trayIdx];
        if (p == null || p.used || !canPlace(p, row, col)) return res;
        for (int[] c : p.cells) board[row + c[0]][col + c[1]] = p.colorIdx;
        p.used = true;
        piecesPlaced++;
        res.placed = true;
        int points = p.cells.length;

        boolean[] rows = new boolean[N], cols = new boolean[N];
        fullLines(occupied(), rows, cols);
        int lines = 0;
        for (int i = 0; i < N; i++) lines += (rows[i] ? 1 : 0) + (cols[i] ? 1 : 0);
        if (lines > 0) {
            // All full lines clear at once; a cell on a cleared row and column is cleared once.
            for (int r = 0; r < N; r++) {
                for (int c = 0; c < N; c++) {
                    if (rows[r] || cols[c]) clearCell(r, c, res);
                }
            }
            combo++;
            maxCombo = Math.max(maxCombo, combo);
            totalLinesCleared += lines;
            points += LINE_POINTS * lines * combo;   // one line at combo 3 = 240
            if (boardEmpty()) {
                res.allClear = true;
                points += ALL_CLEAR_BONUS;
            }
            if (combo >= 2) res.coinsEarned += combo;
        } else {
            combo = 0;
        }
        res.linesCleared = lines;
        res.comboCount = combo;
        res.pointsGained = points;
        score += points;
        finishMove(res);
        return res;
    }

    /** Bomb booster: clears the 3×3 around the cell. */
    public MoveResult useBomb(int row, int col) {
        MoveResult res = new MoveResult();
        for (int r = Math.max(0, row - 1); r <= Math.min(N - 1, row + 1); r++) {
            for (int c = Math.max(0, col - 1); c <= Math.min(N - 1, col + 1); c++) clearCell(r, c, res);
        }
        return finishBooster(res);
    }

    /** Cross zap booster: clears the cell's row and column. */
    public MoveResult useLineZap(int row, int col) {
        MoveResult res = new MoveResult();
        for (int i = 0; i < N; i++) {
            clearCell(row, i, res);
            if (i != row) clearCell(i, col, res);
        }
        return finishBooster(res);
    }

    /** Deals a fresh tray of pieces that each fit somewhere. */
    public void useReroll() {
        dealTray(true);
    }

    /** Second chance: empties the 4×4 centre (gem blocks stay to be won), keeps the score. */
    public MoveResult reviveClearCenter() {
        MoveResult res = new MoveResult();
        for (int r = 2; r < 6; r++) {
            for (int c = 2; c < 6; c++) {
                if (board[r][c] == 0 || special[r][c] == 1) continue;
                res.clearedCells.add(new int[]{r, c, board[r][c]});
                board[r][c] = 0;
                special[r][c] = 0;
            }
        }
        gameOver = false;
        reviveUsed = true;
        dealTray(true);
        return res;
    }

    /** 3 stars, one less for a revive and one less for using over three pieces per gem. */
    public int computeVictoryStars() {
        int stars = 3;
        if (reviveUsed) stars--;
        if (piecesPlaced > gemsTarget * 3) stars--;
        return Math.max(1, stars);
    }

    private void reset(int newMode) {
        mode = newMode;
        score = 0;
        combo = 0;
        maxCombo = 0;
        totalLinesCleared = 0;
        piecesPlaced = 0;
        gameOver = false;
        stageWon = false;
        reviveUsed = false;
        gemsCollected = 0;
        gemsTarget = 0;
        currentStageDef = null;
        for (int r = 0; r < N; r++) {
            Arrays.fill(board[r], 0);
            Arrays.fill(special[r], 0);
        }
    }

    /** Pre-places the gem blocks, then the frozen ones; at most six per line, so no line is full. */
    private void layBoard(Random r, int gems, int frozen) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < N * N; i++) order.add(i);
        Collections.shuffle(order, r);
        int[] rowCount = new int[N], colCount = new int[N];
        int placed = 0;
        for (int idx : order) {
            if (placed == gems + frozen) break;
            int row = idx / N, col = idx % N;
            if (rowCount[row] >= 6 || colCount[col] >= 6) continue;
            board[row][col] = 1 + r.nextInt(6);
            special[row][col] = placed < gems ? 1 : 2;
            rowCount[row]++;
            colCount[col]++;
            placed++;
        }
    }

    /** New pieces in all three slots; mustFit redraws a piece until it fits the board. */
    private void dealTray(boolean mustFit) {
        for (int i = 0; i < 3; i++) {
            do {
                tray[i] = new Piece(SHAPES[rng.nextInt(SHAPES.length)], 1 + rng.nextInt(6));
            } while (mustFit && !canPlaceAnywhere(tray[i]));
        }
    }

    /** A frozen block thaws and stays; any other block is removed, its gem collected. */
    private void clearCell(int r, int c, MoveResult res) {
        if (board[r][c] == 0) return;
        if (special[r][c] == 2) {
            special[r][c] = 0;
            return;
        }
        if (special[r][c] == 1) gemsCollected++;
        res.clearedCells.add(new int[]{r, c, board[r][c]});
        board[r][c] = 0;
        special[r][c] = 0;
    }

    private MoveResult finishBooster(MoveResult res) {
        res.pointsGained = BLOCK_POINTS * res.clearedCells.size();
        score += res.pointsGained;
        finishMove(res);
        return res;
    }

    /** Stage win and its reward, tray refill, then the no-moves check. */
    private void finishMove(MoveResult res) {
        if (mode != 0 && !stageWon && gemsCollected >= gemsTarget) {
            stageWon = true;
            res.stageVictory = true;
            // The daily reward is paid by the view, once a day (config.dailyChallengeBonusCoins).
            if (mode == 1) res.coinsEarned += currentStageDef.rewardAgs;
        }
        if (tray[0].used && tray[1].used && tray[2].used) dealTray(false);
        if (stageWon) return;
        for (Piece p : tray) {
            if (!p.used && canPlaceAnywhere(p)) return;
        }
        gameOver = true;
        res.noMovesLeft = true;
    }

    private boolean[][] occupied() {
        boolean[][] filled = new boolean[N][N];
        for (int r = 0; r < N; r++) {
            for (int c = 0; c < N; c++) filled[r][c] = board[r][c] != 0;
        }
        return filled;
    }

    private static void fullLines(boolean[][] filled, boolean[] rows, boolean[] cols) {
        for (int i = 0; i < N; i++) {
            rows[i] = true;
            cols[i] = true;
            for (int j = 0; j < N; j++) {
                rows[i] &= filled[i][j];
                cols[i] &= filled[j][i];
            }
        }
    }

    private boolean boardEmpty() {
        for (int[] row : board) {
            for (int v : row) if (v != 0) return false;
        }
        return true;
    }
}
