/*
 * Each test puts the board and counters into a chosen state while holding the game's lock. It then
 * calls private GameCanvas methods (resolveMatches, update, spawnPiece, recordScore, initLayout)
 * through Phone.call and checks the fields they change. The helpers line, flash and insert lay
 * runs of bricks, step the game forward and feed scores. Tests put back the hint flags, game state
 * or screen size they change, because the tests that follow use the same booted game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run through the game's own methods while the menu is up, so that
 * the game loop does not play at the same time.
 */
public class RulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Before
    public void menuUp() throws Exception {
        Phone.toMainMenu();
    }

    /**
     * Writes length bricks of one colour from (x, y) in steps of (dx, dy), with no bounds check;
     * callers keep the run on the board.
     */
    static void line(int x, int y, int dx, int dy, int length, int color) {
        for (int i = 0; i < length; i++) {
            GameCanvas.board[x + i * dx][y + i * dy] = (byte) color;
        }
    }

    /**
     * Sixteen update calls are what these tests allow for a found run to flash, be removed and be
     * scored.
     */
    static void flash() throws Exception {
        for (int i = 0; i < 16; i++) {
            Phone.call("update");
        }
    }

    @Test
    public void runsOfThreeClearInEveryDirectionToTheEdgesPairsStay() throws Exception {
        int c = GameCanvas.columns - 1;
        int r = GameCanvas.rows - 1;
        // x, y, dx, dy: right along the floor, down the left wall, up from the bottom-left corner,
        // down from the top-right corner
        int[][] runs = {{c - 2, r, 1, 0}, {0, r - 2, 0, 1}, {0, r, 1, -1}, {c - 2, 0, 1, 1}};
        synchronized (GameBase.current) {
            for (int[] run : runs) {
                Phone.clearBoard();
                // Each pass lays a run of three in colour 2 and a two-brick line in colour 4 in
                // the same direction from (3, 6), clear of the run.
                line(run[0], run[1], run[2], run[3], 3, 2);
                line(3, 6, run[2], run[3], 2, 4);
                // resolveMatches must count exactly the three run cells and empty them, while the
                // two-brick line stays.
                Phone.call("resolveMatches");
                assertEquals(3, GameCanvas.removedCount);
                for (int i = 0; i < 3; i++) {
                    assertEquals(-1, GameCanvas.board[run[0] + i * run[2]][run[1] + i * run[3]]);
                }
                assertEquals(4, GameCanvas.board[3 + run[2]][6 + run[3]]);
            }
            // a row and a column of three that share a cell clear five cells
            Phone.clearBoard();
            line(0, r, 1, 0, 3, 2);
            line(1, r - 2, 0, 1, 2, 2);
            Phone.call("resolveMatches");
            assertEquals(5, GameCanvas.removedCount);
            Phone.clearBoard();
        }
    }

    @Test
    public void scoreMultipliesCellsLevelAndChain() throws Exception {
        synchronized (GameBase.current) {
            Phone.clearBoard();
            // Four bricks of colour 1 along the floor, at level 2 and chain 2.
            line(0, GameCanvas.rows - 1, 1, 0, 4, 1);
            GameCanvas.level = 2;
            GameCanvas.clearedCount = 50;
            GameCanvas.score = 0;
            GameCanvas.hintFlags[2] = 0;
            // a chunk has landed once already, so this pass is chain 2
            GameCanvas.chainCount = 1;
            Phone.call("resolveMatches");
            flash();
            // 48 is written as 4 * 2 * 3 * 2; the popup shows 24 and x2, the chain factor.
            assertEquals(4 * 2 * 3 * 2, GameCanvas.score);
            assertEquals("+24x2", GameCanvas.popupText);
            GameCanvas.hintFlags[2] = 1;
        }
    }

    @Test
    public void looseBricksFallAsOneChunkAndLand() throws Exception {
        int r = GameCanvas.rows - 1;
        synchronized (GameBase.current) {
            Phone.clearBoard();
            // A floor run of colour 1 with 4 and 5 stacked on its middle brick, so clearing the
            // run leaves those two loose.
            line(0, r, 1, 0, 3, 1);
            GameCanvas.board[1][r - 1] = 4;
            GameCanvas.board[1][r - 2] = 5;
            GameCanvas.leftState = GameCanvas.rightState = 0;
            Phone.call("resolveMatches");
            flash();
            // After the flash, the loose bricks are lifted into one falling chunk (leftState 3,
            // chunkCount 1) and their old cells are emptied.
            assertEquals(3, GameCanvas.leftState);
            assertEquals(1, GameCanvas.chunkCount);
            assertEquals(-1, GameCanvas.board[1][r - 1]);
            // At most ten updates are allowed for the chunk to land, one row lower with its order
            // kept.
            for (int i = 0; i < 10 && GameCanvas.leftState == 3; i++) {
                Phone.call("update");
            }
            assertEquals(4, GameCanvas.board[1][r]);
            assertEquals(5, GameCanvas.board[1][r - 1]);
        }
    }

    @Test
    public void twoClearedRowsLeaveTwoChunksInEveryColumnThatAllLand() throws Exception {
        int r = GameCanvas.rows - 1;
        synchronized (GameBase.current) {
            Phone.clearBoard();
            // floor, run, loose row, run, loose row: each loose row alternates its own two colours
            for (int x = 0; x < GameCanvas.columns; x++) {
                // Each column, from the floor up, holds a brick alternating 2/3, a 1, a brick
                // alternating 4/5, a 1 and a brick alternating 0/2, so rows r-1 and r-3 are full
                // rows of 1 that clear together.
                int[] column = {2 + x % 2, 1, 4 + x % 2, 1, 2 * (x % 2)};
                for (int i = 0; i < column.length; i++) {
                    GameCanvas.board[x][r - i] = (byte) column[i];
                }
            }
            GameCanvas.leftState = GameCanvas.rightState = 0;
            Phone.call("resolveMatches");
            flash();
            // Each column leaves two separate loose bricks, so 2 * columns chunks fall. Once they
            // land they fill rows r-1 and r-2, and row r-3 is empty.
            assertEquals(2 * GameCanvas.columns, GameCanvas.chunkCount);
            for (int i = 0; i < 20 && GameCanvas.leftState == 3; i++) {
                Phone.call("update");
            }
            for (int x = 0; x < GameCanvas.columns; x++) {
                assertEquals(4 + x % 2, GameCanvas.board[x][r - 1]);
                assertEquals(2 * (x % 2), GameCanvas.board[x][r - 2]);
                assertEquals(-1, GameCanvas.board[x][r - 3]);
            }
        }
    }

    @Test
    public void levelRisesEveryFiftyClearedWithItsHintsAndSpeedsTheFall() throws Exception {
        synchronized (GameBase.current) {
            // Clearing three bricks takes 47 to 50 and 97 to 100, and each step crosses into the
            // next level. The state after the rise is 4 when hintFlags[1] is set and 6 when it is
            // not; the flag ends at 0 either way.
            int[][] steps = {{47, 1, 4}, {97, 0, 6}};   // cleared before, hintFlags[1], hint state
            for (int[] step : steps) {
                Phone.clearBoard();
                line(0, GameCanvas.rows - 1, 1, 0, 3, 1);
                GameCanvas.clearedCount = step[0];
                GameCanvas.level = step[0] / 50 + 1;
                GameCanvas.hintFlags[1] = (byte) step[1];
                GameCanvas.hintFlags[3] = 1;
                GameCanvas.leftState = GameCanvas.rightState = 0;
                Phone.call("resolveMatches");
                flash();
                assertEquals(step[0] / 50 + 2, GameCanvas.level);
                assertEquals(step[2], GameCanvas.gameState);
                assertEquals(0, GameCanvas.hintFlags[1]);
            }
            // The text for the new level is stored in texts[129].
            assertEquals("Level 3", GameCanvas.texts[129]);
            GameCanvas.gameState = 1;
            // One update at level 3 sets fallSpeed to 512*17*12/118 = 885 with integer division,
            // using the factor 512 where GameTest's slow value uses 256.
            Phone.call("update");
            assertEquals(512 * GameCanvas.rows * GameCanvas.cellHeight / 118, GameCanvas.fallSpeed);
            GameCanvas.hintFlags[1] = 1;
        }
    }

    @Test
    public void spawnEndsGameOnBlockedSpawnRowOrPastDemoLimit() throws Exception {
        synchronized (GameBase.current) {
            Phone.clearBoard();
            GameCanvas.gameState = 1;
            // The demo limit is checked against elapsedTime at spawn: 120000 still spawns, while
            // 120100 ends the game (state 2).
            GameCanvas.elapsedTime = 120000;
            Phone.call("spawnPiece");
            assertEquals(1, GameCanvas.gameState);
            GameCanvas.elapsedTime = 120100;
            Phone.call("spawnPiece");
            assertEquals(2, GameCanvas.gameState);
            GameCanvas.elapsedTime = 0;
            // A full row 2 leaves the game running and a full row 1 ends it; alternating 0 and 1
            // keeps either row free of runs.
            for (int row = 2; row > 0; row--) {
                GameCanvas.gameState = 1;
                Phone.clearBoard();
                for (int x = 0; x < GameCanvas.columns; x++) {
                    GameCanvas.board[x][row] = (byte) (x % 2);
                }
                Phone.call("spawnPiece");
                assertEquals(row == 1 ? 2 : 1, GameCanvas.gameState);
            }
            GameCanvas.gameState = 1;
        }
    }

    /**
     * Sets score and calls recordScore, which places it in highScores and sets scoreRank.
     */
    static void insert(int score) throws Exception {
        GameCanvas.score = score;
        Phone.call("recordScore");
    }

    @Test
    public void highScoreInsertKeepsOrderForTiesBottomAndTop() throws Exception {
        synchronized (GameBase.current) {
            GameCanvas.highScores = new int[] {50, 40, 30, 20, 10};
            // 35 goes between 40 and 30 at rank 2. A tying 30 goes below the existing 30, at rank
            // 4. 29 does not rank, so scoreRank becomes highScoreCount. 60 takes rank 0 and the
            // lowest score drops off.
            insert(35);
            assertArrayEquals(new int[] {50, 40, 35, 30, 20}, GameCanvas.highScores);
            assertEquals(2, GameCanvas.scoreRank);
            insert(30);
            assertArrayEquals(new int[] {50, 40, 35, 30, 30}, GameCanvas.highScores);
            assertEquals(4, GameCanvas.scoreRank);
            insert(29);
            assertArrayEquals(new int[] {50, 40, 35, 30, 30}, GameCanvas.highScores);
            assertEquals(GameCanvas.highScoreCount, GameCanvas.scoreRank);
            insert(60);
            assertArrayEquals(new int[] {60, 50, 40, 35, 30}, GameCanvas.highScores);
            assertEquals(0, GameCanvas.scoreRank);
        }
    }

    @Test
    public void gameOverPicksItsScrollByWhetherTheScoreRanks() throws Exception {
        // The lock is released before the wait so the loop can run the fade's last step. A ranking
        // score opens screen 4 at 53, a non-ranking one at 50.
        for (int score : new int[] {999, 1}) {
            synchronized (GameBase.current) {
                GameCanvas.highScores = new int[] {50, 40, 30, 20, 10};
                GameCanvas.score = score;
                GameCanvas.gameState = 2;
                // the fade's last step
                GameCanvas.gameOverCounter = 561;
                MenuScreen.dirty = false;
            }
            Phone.waitFor(() -> MenuScreen.dirty, 2000);
            assertEquals(4, MenuScreen.screenState);
            assertEquals(score == 1 ? 50 : 53, MenuScreen.scrollStart);
        }
    }

    @Test
    public void toGameKeyMapsSoftKeysFirstAndScanFindsThem() {
        // The soft keys map to -6 and -7, softKey3 maps to -23, and other codes pass through
        // unchanged.
        assertEquals(-6, GameBase.toGameKey(-6));
        assertEquals(-7, GameBase.toGameKey(-7));
        assertEquals(-23, GameBase.toGameKey(GameBase.softKey3));
        assertEquals(-5, GameBase.toGameKey(-5));
        assertEquals(53, GameBase.toGameKey(53));
        // Once leftSoftKey is -5, the code -5 maps to -6, so the soft-key check runs before any
        // other mapping.
        GameBase.leftSoftKey = -5;
        assertEquals(-6, GameBase.toGameKey(-5));
        // With both soft keys zeroed, detectDevice scans again and must find -6 and -7.
        GameBase.leftSoftKey = GameBase.rightSoftKey = 0;
        GameBase.current.detectDevice();
        assertEquals(-6, GameBase.leftSoftKey);
        assertEquals(-7, GameBase.rightSoftKey);
    }

    @Test
    public void layoutPicksCellsBoardAndMenuRowsBySize() throws Exception {
        // width, height, cell, columns, rows, hudOffsetX, highScoreCount, scrollLines
        int[][] sizes = {
            {96, 65, 8, 6, 8, 5, 3, 4},
            {240, 320, 22, 6, 13, 16, 5, 8},
            {120, 110, 10, 6, 10, 5, 5, 5},
            {176, 208, 12, 8, 17, 10, 5, 8}};
        // The real size is saved, and initLayout is rerun in finally, so later tests keep the
        // 176x208 layout even when an assertion fails.
        int width = GameBase.screenWidth;
        int height = GameBase.screenHeight;
        synchronized (GameBase.current) {
            try {
                for (int[] s : sizes) {
                    GameBase.screenWidth = s[0];
                    GameBase.screenHeight = s[1];
                    Phone.call("initLayout");
                    int[] got = {s[0], s[1], GameCanvas.cellWidth, GameCanvas.columns, GameCanvas.rows,
                        GameCanvas.hudOffsetX, GameCanvas.highScoreCount, GameCanvas.scrollLines};
                    assertArrayEquals(s, got);
                    // Cells are square at every size.
                    assertEquals(GameCanvas.cellWidth, GameCanvas.cellHeight);
                }
            } finally {
                GameBase.screenWidth = width;
                GameBase.screenHeight = height;
                Phone.call("initLayout");
            }
        }
    }
}
