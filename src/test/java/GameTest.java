/*
 * Drives the game end to end on the booted emulator, one test per behaviour. Each test reaches a
 * state through Phone's menu helpers and key presses, or by writing the game's static fields while
 * holding the monitor of GameBase.current, so the game loop cannot run a frame halfway through the
 * setup. It then asserts on those fields, on record store contents or on pixels from Phone.render.
 * All tests share one booted game, so several tests put back the hint flags, sound and scores they
 * changed. chainBoard builds the board that two tests use to get a two-step chain.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job of shared/JOBS.md, on a Nokia phone (the FullCanvas stand-in is on the class path). */
public class GameTest {

    /**
     * Boots once for the class. If another test class in the same JVM has already booted, that
     * boot is reused, because Phone.boot returns as soon as Start.instance is set.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void startUpShowsTitleThenMenuAndResumeBuildsNothing() throws Exception {
        assertTrue(Phone.titleShown);
        // titleMillis runs from the title state until the main menu is up, so the window of 4.5 to
        // 6.5 seconds pins how long the title stays, with room for emulator timing.
        assertTrue(Phone.titleMillis > 4500 && Phone.titleMillis < 6500);
        // The canvas's runtime class is checked by name; PlainCanvasTest expects a different one
        // on a phone without FullCanvas.
        assertEquals("c", GameBase.canvas.getClass().getName());
        GameBase game = GameBase.current;
        Canvas canvas = GameBase.canvas;
        // Calling startApp again, as the platform does on resume, must reuse the existing game and
        // canvas and keep that canvas on the display rather than build new ones.
        Start.instance.startApp();
        assertSame(game, GameBase.current);
        assertSame(canvas, GameBase.canvas);
        assertSame(canvas, Display.getDisplay(Start.instance).getCurrent());
    }

    @Test
    public void detectsSoftKeysAndFixesNokiaScreenHeight() {
        // These are the soft key codes that detectDevice finds on this device; RulesTest runs that
        // scan again and expects the same pair.
        assertEquals(-6, GameBase.leftSoftKey);
        assertEquals(-7, GameBase.rightSoftKey);
        // the emulated screen is 176x220; a Nokia 176 wide screen is 208 high
        assertEquals(176, GameBase.screenWidth);
        assertEquals(208, GameBase.screenHeight);
    }

    @Test
    public void laysOutTwelvePixelBoard() {
        // On 176x208 the board is 8 columns by 17 rows of 12-pixel cells: 8*12 = 96 pixels wide
        // and 17*12 = 204 high, inside the 208-pixel height. The brick images are built at the
        // same cell size.
        assertEquals(12, GameCanvas.cellWidth);
        assertEquals(8, GameCanvas.columns);
        assertEquals(17, GameCanvas.rows);
        assertEquals(12, GameCanvas.brickImages[0].getWidth());
        assertEquals(10, GameCanvas.hudOffsetX);
        assertEquals(GameCanvas.hudOffsetX, GameCanvas.layoutMarginX);
        assertEquals(8, GameCanvas.scrollLines);
        assertTrue(GameCanvas.fullCanvasSupported);
    }

    @Test
    public void mainMenuShowsItemsMovesWithinBoundsAndSelects() throws Exception {
        Phone.toMainMenu();
        assertEquals(6, Phone.get(MenuScreen.class, "itemCount"));
        String[] items = (String[]) Phone.get(MenuScreen.class, "items");
        assertEquals("Start", items[0]);
        assertEquals("Exit", items[5]);
        assertEquals("Select", Phone.get(MenuScreen.class, "leftLabel"));
        assertEquals("Exit", Phone.get(MenuScreen.class, "rightLabel"));
        assertEquals("Bricks", MenuScreen.title);
        // Pressing up on the first item leaves the selection at 0, so the menu does not wrap.
        Phone.press(-1);
        assertEquals(0, Phone.get(MenuScreen.class, "selectedIndex"));
        // Six downs and then 56 (Canvas.KEY_NUM8) stop at the last index, 5, so downward moves are
        // clamped. 50 (KEY_NUM2) then moves up one.
        Phone.press(-2, -2, -2, -2, -2, -2, 56);
        assertEquals(5, Phone.get(MenuScreen.class, "selectedIndex"));
        Phone.press(50);
        assertEquals(4, Phone.get(MenuScreen.class, "selectedIndex"));
        // Each of the four select keys, after one move down to item 1, opens screen state 2 (the
        // high-score list used below). The right soft key -7 returns to state 0.
        for (int select : new int[] {-6, -5, 53, 49}) {
            Phone.toMainMenu();
            Phone.press(-2, select);
            assertEquals(2, MenuScreen.screenState);
            Phone.press(-7);
            assertEquals(0, MenuScreen.screenState);
        }
    }

    @Test
    public void pairFallsMovesRotatesAndLands() throws Exception {
        Phone.play();
        // Both the falling pair and the preview pair must be made of two different colours.
        assertNotEquals(GameCanvas.leftColor, GameCanvas.rightColor);
        assertNotEquals(GameCanvas.nextColorA, GameCanvas.nextColorB);
        int[] buffer = Phone.pixels(GameCanvas.backgroundImage);
        // The preview's first brick is drawn into backgroundImage as a full cell: 12*12 = 144
        // pixels near POPUP_COLORS[nextColorA], one cell left of hudCenterX, at nextY.
        assertEquals(GameCanvas.cellWidth * GameCanvas.cellWidth, Phone.count(buffer, GameCanvas.POPUP_COLORS[GameCanvas.nextColorA],
                GameCanvas.hudCenterX - GameCanvas.cellWidth, GameCanvas.nextY, GameCanvas.cellWidth, GameCanvas.cellWidth));
        int col = GameCanvas.leftCol;
        // Moving right is clamped at columns - 2 because the horizontal pair takes two columns;
        // with 8 columns, leftCol stops at 6.
        Phone.press(-4);
        assertEquals(Math.min(col + 1, GameCanvas.columns - 2), GameCanvas.leftCol);
        col = GameCanvas.leftCol;
        Phone.press(-3);
        assertEquals(col - 1, GameCanvas.leftCol);
        int y = GameCanvas.leftY;
        // Key 53 rotates once. leftY grows during the frames of the press, so the pair keeps
        // falling while keys are handled.
        Phone.press(53);
        assertEquals(1, GameCanvas.rotation);
        assertTrue(GameCanvas.leftY > y);
        // Holding the game's lock stops the loop from changing frameCounter or the pair between
        // each assignment and its render.
        synchronized (GameBase.current) {
            // the landing arrow blinks on frames 9..15 of 16, below a drop of more than one row
            int x = GameCanvas.leftCol * GameCanvas.cellWidth + GameCanvas.hudOffsetX;
            // The sampled band is the last six pixels above the board's bottom edge at rows *
            // cellHeight, under the pair's column. The pair is still near the top, so its drop is
            // longer than one row.
            int bottom = GameCanvas.rows * GameCanvas.cellHeight - 6;
            GameCanvas.frameCounter = 8;
            assertTrue(Phone.count(Phone.render(), 0xffffff, x, bottom, GameCanvas.cellWidth, 6) > 0);
            GameCanvas.frameCounter = 0;
            assertEquals(0, Phone.count(Phone.render(), 0xffffff, x, bottom, GameCanvas.cellWidth, 6));
        }
        Phone.press(-2);
        // After the down key, fall speed is six times the slow speed, capped at cellHeight << 8.
        // Here slow = 256*17*12/118 = 442, and 442*6 = 2652, which is below the cap of 3072.
        int slow = 256 * GameCanvas.rows * GameCanvas.cellHeight / 118;
        assertEquals(Math.min(slow * 6, GameCanvas.cellHeight << 8), GameCanvas.fallSpeed);
        // the vertical pair lands: the lower half on the floor, the upper half on that brick
        int landed = GameCanvas.leftCol;
        // After rotation 1, leftColor is the upper brick and rightColor the lower one, so both are
        // read before landing to check the cells afterwards.
        int upper = GameCanvas.leftColor;
        int lower = GameCanvas.rightColor;
        Phone.waitFor(() -> GameCanvas.board[landed][GameCanvas.rows - 2] != -1, 5000);
        assertEquals(lower, GameCanvas.board[landed][GameCanvas.rows - 1]);
        assertEquals(upper, GameCanvas.board[landed][GameCanvas.rows - 2]);
    }

    /** Row of 2s under a 3 and beside two 3s: the 2s clear, the 3 falls and makes a second run. */
    static void chainBoard(int hint) {
        synchronized (GameBase.current) {
            Phone.clearBoard();
            int r = GameCanvas.rows - 1;
            // Bottom row: columns 0..2 hold colour 2 and columns 3..4 hold colour 3, with a 3 on
            // top of column 2. Clearing the 2s drops that 3 to row r, giving 3,3,3 in columns
            // 2..4.
            GameCanvas.board[0][r] = GameCanvas.board[1][r] = GameCanvas.board[2][r] = 2;
            GameCanvas.board[3][r] = GameCanvas.board[4][r] = GameCanvas.board[2][r - 1] = 3;
            // hint sets whether hint 2 is pending; 0 lets the chain run without stopping for it.
            GameCanvas.hintFlags[2] = (byte) hint;
            GameCanvas.score = 0;
            GameCanvas.level = 1;
            GameCanvas.clearedCount = 0;
            // The tests set both states to 0 to hand the board back to the loop. Here the loop
            // resolves the runs; in the spawn tests it spawns the next pair.
            GameCanvas.leftState = GameCanvas.rightState = 0;
        }
    }

    @Test
    public void runsClearScoreAndLooseBricksChain() throws Exception {
        Phone.play();
        chainBoard(0);
        // A positive flashTimer shows that the first run was found and is flashing before it is
        // scored.
        Phone.waitFor(() -> GameCanvas.flashTimer > 0, 2000);
        // The first clear scores 6 at chain 1. leftState 3 is the falling-chunk state that
        // RulesTest also checks once loose bricks are lifted.
        Phone.waitFor(() -> GameCanvas.score == 6, 5000);
        Phone.waitFor(() -> GameCanvas.leftState == 3, 2000);
        // the 3 falls, three 3s clear with chain 2: 3 * 1 * 2 * 2
        Phone.waitFor(() -> GameCanvas.score > 6, 8000);
        // 18 = 6 + 12. clearedCount covers both runs of three, and the popup shows the second
        // clear as 6 before its chain factor of 2.
        assertEquals(6 + 12, GameCanvas.score);
        assertEquals(6, GameCanvas.clearedCount);
        assertEquals("+6x2", GameCanvas.popupText);
        // Cleared bricks leave particles, and at least one must still be above alpha 16 right
        // after the clear.
        boolean particles = false;
        for (int i = 0; i < GameCanvas.particleCount; i++) {
            particles |= GameCanvas.particleAlpha[i] > 16;
        }
        assertTrue(particles);
    }

    @Test
    public void hintsShowAndAreDismissedAndSaved() throws Exception {
        Phone.toMainMenu();
        // Start from the main menu opens the start hint (gameState 3), and -5 dismisses it into
        // play (1).
        Phone.press(-6);
        assertEquals(3, GameCanvas.gameState);
        Phone.press(-5);
        assertEquals(1, GameCanvas.gameState);
        chainBoard(1);
        // The chain's clear shows hint 2 as gameState 5 and sets its flag to 0, so the hint shows
        // once.
        Phone.waitFor(() -> GameCanvas.gameState == 5, 10000);
        assertEquals(0, GameCanvas.hintFlags[2]);
        Phone.press(-7);
        assertEquals(1, GameCanvas.gameState);
        // saveState(false) writes the record. Hint flag i sits at byte 25 + i, so byte 27 holds
        // hintFlags[2].
        GameCanvas.saveState(false);
        RecordStore rs = RecordStore.openRecordStore("STACK", false);
        assertEquals(0, rs.getRecord(1)[25 + 2]);
        rs.closeRecordStore();
        // Puts hint 2 back to pending for the tests that follow.
        GameCanvas.hintFlags[2] = 1;
    }

    @Test
    public void blockedSpawnEndsGameAndRecordsScore() throws Exception {
        Phone.play();
        synchronized (GameBase.current) {
            Phone.clearBoard();
            for (int x = 0; x < GameCanvas.columns; x++) {
                // Filling row 1 with alternating 0 and 1 blocks the spawn without making any run
                // of three.
                GameCanvas.board[x][1] = (byte) (x % 2);
            }
            // 77 falls between 80 and 70, so it must be inserted at index 3, and 60 drops off the
            // end.
            GameCanvas.highScores = new int[] {100, 90, 80, 70, 60};
            GameCanvas.score = 77;
            GameCanvas.leftState = GameCanvas.rightState = 0;
        }
        Phone.waitFor(() -> GameCanvas.gameState == 2, 2000);
        // The long wait covers the game-over fade before the menu takes over. scrollStart 53 is
        // the ranked-score text that RulesTest also expects.
        Phone.waitFor(() -> MenuScreen.dirty, 15000);
        assertArrayEquals(new int[] {100, 90, 80, 77, 70}, GameCanvas.highScores);
        assertEquals(4, MenuScreen.screenState);
        assertEquals(53, MenuScreen.scrollStart);
    }

    @Test
    public void demoBlinksAndTimeLimitEndsGame() throws Exception {
        Phone.play();
        synchronized (GameBase.current) {
            // The demo text blinks with elapsedTime: at time 0 it is drawn white across the board
            // width at mid-screen, and at 400 it is hidden.
            int x = GameCanvas.hudOffsetX;
            int y = GameBase.screenHeight / 2;
            int w = GameCanvas.columns * GameCanvas.cellWidth;
            GameCanvas.elapsedTime = 0;
            assertTrue(Phone.count(Phone.render(), 0xffffff, x, y, w, GameCanvas.fontHeight) > 0);
            GameCanvas.elapsedTime = 400;
            assertEquals(0, Phone.count(Phone.render(), 0xffffff, x, y, w, GameCanvas.fontHeight));
            // two minutes of play have passed when the next pair is spawned
            Phone.clearBoard();
            GameCanvas.elapsedTime = 120100;
            GameCanvas.leftState = GameCanvas.rightState = 0;
        }
        // With no pair in play, the loop spawns at once and, being past the limit, ends the game.
        Phone.waitFor(() -> GameCanvas.gameState == 2, 2000);
    }

    @Test
    public void highScoresListRanksBlinkNewEntryAndGoBack() throws Exception {
        Phone.toMainMenu();
        // Rank 2 marks the third entry as the new one; -2 then -6 opens the list from item 1.
        GameCanvas.highScores = new int[] {500, 400, 300, 200, 100};
        GameCanvas.scoreRank = 2;
        Phone.press(-2, -6);
        assertEquals(2, MenuScreen.screenState);
        // Each of the five ranks is drawn into MenuScreen.background at scoreListTop + i *
        // (fontHeight + 1).
        int top = GameCanvas.scoreListTop;
        int line = GameCanvas.fontHeight + 1;
        int[] list = Phone.pixels(MenuScreen.background);
        for (int i = 0; i < 5; i++) {
            assertTrue(Phone.count(list, 0xffffff, 0, top + line * i, GameBase.screenWidth, line) > 0);
        }
        synchronized (GameBase.current) {
            // even frames write the entry in red into the offscreen menu, shown the frame after
            GameCanvas.frameCounter = 1;
            // Three renders follow each other: the first only prepares the offscreen menu, the
            // second must show red on the third line, and the third must not.
            Phone.render();
            assertTrue(Phone.count(Phone.render(), 0xff0000, 0, top + line * 2, GameBase.screenWidth, line) > 0);
            assertEquals(0, Phone.count(Phone.render(), 0xff0000, 0, top + line * 2, GameBase.screenWidth, line));
        }
        Phone.press(-7);
        assertEquals(0, MenuScreen.screenState);
        // Leaving the list resets scoreRank to highScoreCount, the value that marks no new entry.
        assertEquals(GameCanvas.highScoreCount, GameCanvas.scoreRank);
    }

    @Test
    public void creditsAndInstructionsScrollOffscreenAndGoBack() throws Exception {
        Phone.toMainMenu();
        // Item 2 opens the credits as screen 3, with its text starting at index 77.
        Phone.press(-2, -2, -6);
        assertEquals(3, MenuScreen.screenState);
        assertEquals(77, MenuScreen.scrollStart);
        // A few frames let the scroll box draw before it is sampled.
        Phone.frames(3);
        int[] box = Phone.render();
        assertTrue(Phone.count(box, GameCanvas.POPUP_COLORS[1], 2, GameCanvas.scrollBoxTop, GameCanvas.scrollBoxWidth,
                GameCanvas.scrollBoxHeight) > 0);
        synchronized (GameBase.current) {
            // Moving scrollIndex past the end to 85 must make the text wrap back below 80 within
            // five seconds.
            MenuScreen.scrollIndex = 85;
        }
        Phone.waitFor(() -> MenuScreen.scrollIndex < 80, 5000);
        Phone.press(-7);
        assertEquals(0, MenuScreen.screenState);
        // Going back keeps the menu on the item that opened the screen.
        assertEquals(2, Phone.get(MenuScreen.class, "selectedIndex"));
        // Item 4 opens screen 4 at scrollStart 34; game over uses the same screen at 50 or 53.
        Phone.press(-2, -2, -6);
        assertEquals(4, MenuScreen.screenState);
        assertEquals(34, MenuScreen.scrollStart);
        Phone.press(-7);
        assertEquals(0, MenuScreen.screenState);
        Phone.play();
        // During play, -7 opens the pause menu (5). Its item 1 opens the credits, and going back
        // returns to the pause menu, not the main menu.
        Phone.press(-7, -2, -6);
        assertEquals(3, MenuScreen.screenState);
        Phone.press(-7);
        assertEquals(5, MenuScreen.screenState);
    }

    @Test
    public void soundToggleAndSlotsPlayOnlyWithSoundOn() throws Exception {
        Phone.toMainMenu();
        boolean was = GameBase.soundOn;
        // Item 3 toggles sound. The test may find sound either on or off, so if the toggle left it
        // on, it toggles once more to start from off.
        Phone.press(-2, -2, -2, -6);
        assertEquals(!was, GameBase.soundOn);
        // items is read once, and later checks see the new labels through it, so the menu rewrites
        // entries of this same array.
        String[] items = (String[]) Phone.get(MenuScreen.class, "items");
        if (GameBase.soundOn) {
            Phone.press(-6);
        }
        assertEquals("Sound off", items[3]);
        // With sound off, playSound(4) must leave the player in slot 4 prefetched rather than
        // started.
        Player clear = (Player) e.slots[4];
        clear.stop();
        GameBase.playSound(4);
        Phone.frames(2);
        assertEquals(Player.PREFETCHED, clear.getState());
        Phone.press(-6);
        assertEquals("Sound on", items[3]);
        Player landing = (Player) e.slots[3];
        landing.stop();
        // With sound on, the pair landing after the down key must start the player in slot 3.
        Phone.play();
        Phone.press(-2);
        Phone.waitFor(() -> landing.getState() == Player.STARTED, 5000);
        assertEquals(-1, e.m_SoundID);
        // Sound is left off for the tests that follow.
        GameBase.soundOn = false;
    }

    @Test
    public void pauseMenuOpensFromSoftKeyOrPhoneAndStopsTheClock() throws Exception {
        Phone.play();
        // -7 during play opens the pause menu over the game (dirty set, screen 5), and elapsedTime
        // stays frozen for three frames.
        Phone.press(-7);
        assertTrue(MenuScreen.dirty);
        assertEquals(5, MenuScreen.screenState);
        int time = GameCanvas.elapsedTime;
        Phone.frames(3);
        assertEquals(time, GameCanvas.elapsedTime);
        Phone.press(-6);
        assertFalse(MenuScreen.dirty);
        // pauseApp, which the platform calls on interruption, opens the same pause menu; -7 there
        // returns to play.
        Start.instance.pauseApp();
        assertTrue(MenuScreen.dirty);
        assertEquals(5, MenuScreen.screenState);
        Phone.press(-7);
        assertFalse(MenuScreen.dirty);
        assertEquals(1, GameCanvas.gameState);
    }

    @Test
    public void stateIsSavedInStackWithFirstRunDefaults() throws Exception {
        Phone.toMainMenu();
        synchronized (GameBase.current) {
            // With the store deleted, saveState(true) takes the first-run path: it resets sound to
            // off and scores to 0, and leaves a 29-byte record.
            RecordStore.deleteRecordStore("STACK");
            GameBase.soundOn = true;
            GameCanvas.highScores[0] = 9;
            GameCanvas.saveState(true);
            assertFalse(GameBase.soundOn);
            assertEquals(0, GameCanvas.highScores[0]);
            RecordStore rs = RecordStore.openRecordStore("STACK", false);
            assertEquals(29, rs.getRecord(1).length);
            rs.closeRecordStore();

            GameBase.soundOn = true;
            GameCanvas.highScores = new int[] {5, 4, 3, 2, 1};
            GameCanvas.hintFlags = new byte[] {1, 0, 1, 0};
            // saveState(false) writes the current values, and saveState(true) reads them back over
            // the cleared ones, so sound, scores and hint flags must all come back.
            GameCanvas.saveState(false);
            GameBase.soundOn = false;
            GameCanvas.highScores = new int[5];
            GameCanvas.hintFlags = new byte[4];
            GameCanvas.saveState(true);
            assertTrue(GameBase.soundOn);
            assertArrayEquals(new int[] {5, 4, 3, 2, 1}, GameCanvas.highScores);
            assertArrayEquals(new byte[] {1, 0, 1, 0}, GameCanvas.hintFlags);
            // Leaves sound off and every hint pending for the tests that follow.
            GameBase.soundOn = false;
            GameCanvas.hintFlags = new byte[] {1, 1, 1, 1};
        }
    }
}
