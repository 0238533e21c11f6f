/*
 * Runs a falling-pair color-matching game on an MIDP canvas. run() loads text, images and saved
 * data, shows a title, builds an offscreen buffer, then loops about every 80 ms and asks GameBase
 * to refresh the screen. render() draws either the open menu or the current gameState, and during
 * play it calls update() to advance one frame. Each turn two bricks of different colors fall; once
 * both land, resolveMatches and collapseGroup clear lines of three or more, compactColumn turns
 * hanging runs into falling chunks, and the cycle repeats as a chain until nothing matches and a
 * new pair spawns. All state is static and shared: the key handlers only set flags and pendingKey
 * for the loop and render to consume, and saveState keeps scores, a sound flag and hint flags in a
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameBase and uses its screen size, device flags, sound and refresh calls throughout.
 * render is the drawing entry and run is the main loop; onKeyPressed and onKeyReleased only set
 * flags and pendingKey, which the loop and render consume.
 */
public final class GameCanvas extends GameBase implements Runnable {
    /**
     * Stays null until run creates it, and until then onKeyPressed ignores its play shortcuts.
     */
    public MenuScreen menuScreen;
    /**
     * Floating score text. When update starts it, popupTimer is set to 24. The timer counts down
     * once per playing frame in render, and the text is drawn while the timer stays above zero.
     */
    public static String popupText;
    public static int popupX;
    public static int popupY;
    public static int popupDx;
    public static int popupDy;
    public static int popupTimer;
    public static int popupColor;
    /**
     * How many particles update spawns and render animates. It is 15 by default and 40 where the
     * FullCanvas probe succeeds or the screen is taller than 240. It must stay within the 50-slot
     * particle arrays allocated in run.
     */
    public static int particleCount;
    /**
     * Particle positions and velocities are in 8-bit fixed point, so 256 is one pixel; render
     * shifts right by 8 before drawing.
     */
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleVx;
    public static int[] particleVy;
    /**
     * Gray level of each particle. render lowers it by 8 each frame and skips the particle once it
     * is 16 or less.
     */
    public static int[] particleAlpha;
    // one-time hint messages still to be shown, persisted with the scores
    public static byte[] hintFlags = {1, 1, 1, 1};
    /**
     * Width of the left border image. After run builds the buffer, bufferGraphics stays translated
     * by this amount so board cells are drawn from x 0.
     */
    public static int layoutMarginX;
    /**
     * initLayout sets it as padding below the board; run later replaces it with the height of the
     * bottom border image.
     */
    public static int layoutBottom;
    /**
     * Y positions in the buffer of the score digits, the speed digit and the next-pair preview;
     * run places each one just below its label image.
     */
    public static int scoreY;
    public static int speedY;
    public static int nextY;
    /**
     * hudLeftX mirrors the left margin on the right side of the board. hudCenterX is the middle of
     * the space from there to the screen edge, where labels and digits are centered.
     */
    public static int hudCenterX;
    public static int hudLeftX;
    /**
     * Indexed by the color of the first removed cell, so the six brick colors only reach entries 0
     * to 5.
     */
    public static final int[] POPUP_COLORS = {
        15138816, 16242176, 4361463, 5426696,
        16223430, 15703287, 16777215
    };
    /**
     * Incremented once per drawn frame. Its low bits drive blinking, e.g. (frameCounter & 15) > 8
     * shows the landing arrow on 7 of every 16 frames.
     */
    public static int frameCounter;
    /**
     * Lines read from the /hlp resource and shared with MenuScreen as its items. Each hint dialog
     * reads five consecutive entries starting at a fixed index.
     */
    public static String[] texts;
    /**
     * Kept sorted high to low. All five entries are persisted, but ranking only uses the first
     * highScoreCount.
     */
    public static int[] highScores = new int[5];
    /**
     * Rank of the last recorded score; it equals highScoreCount when the score did not qualify.
     */
    public static int scoreRank = 5;
    public static Image digitsImage;
    public static Image gameOverImage;
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Drives the game-over animation: it counts 18 down to 1 for the brick wipe, then acts as a
     * counter that rises by 8 per frame for the fade.
     */
    public static int gameOverCounter;
    public static int persistedValue;
    /**
     * Graphics of the current render call. Falling bricks, chunks, particles and the popup are
     * drawn here and vanish on the next frame; settled bricks go to bufferGraphics instead.
     */
    public static Graphics screenGraphics;
    /**
     * Draws into the screen-sized offscreen image that render copies each frame, so anything
     * painted here persists until it is repainted.
     */
    public static Graphics bufferGraphics;
    public static int score;
    public static int level;
    /**
     * Total cells cleared in this game; level is derived from it as clearedCount / 50 + 1.
     */
    public static int clearedCount;
    /**
     * Cascade step count. spawnPiece resets it to 0 and each resolveMatches pass raises it, so the
     * first clear after a landing scores with multiplier 1.
     */
    public static int chainCount;
    /**
     * Holds the title art during the title, briefly the brick sheet while bricks are sliced, and
     * afterwards the offscreen play buffer.
     */
    public static Image backgroundImage;
    public static Image avatarImage;
    public static Image arrowImage;
    public static Image dialogImage;
    /**
     * Entries 0 to 5 are the brick colors sliced from a sheet; 6 and 7 are the two mask images
     * used by the game-over wipe.
     */
    public static Image[] brickImages = new Image[8];
    public static boolean quitRequested;
    public static boolean moveLeftRequested;
    public static boolean fastDrop;
    public static boolean moveRightRequested;
    public static boolean rotateRequested;
    /**
     * -1 before the title, 0 title, 1 playing, 2 game over, and 3 to 6 one hint dialog each.
     * render switches on it unless the menu is open.
     */
    public static int gameState = -1;
    /**
     * Pixel positions and colors of the cells cleared in one resolveMatches pass. collapseGroup
     * fills them and the flash in update replays them.
     */
    public static int[] removedX = new int[24];
    public static int[] removedY = new int[24];
    public static int[] removedColor = new int[24];
    public static int removedCount = 0;
    /**
     * Frames left in the clear flash. collapseGroup sets it to 16, and while it is positive update
     * only blinks the cleared cells.
     */
    public static int flashTimer = 0;
    /**
     * Indexed [column][row] with row 0 at the top. A value of -1 is an empty cell; anything else
     * is a brick color from 0 to 5.
     */
    public static byte[][] board;
    /**
     * Colors of the preview pair. spawnPiece and startGame redraw the second until it differs, so
     * the two bricks of a pair never match.
     */
    public static int nextColorA;
    public static int nextColorB;
    /**
     * 1 while the left brick falls, 0 once it has landed, and 3 while chunks fall after a clear;
     * only leftState carries the chunk phase.
     */
    public static int leftState;
    public static int leftCol;
    public static int leftRow;
    public static int leftX;
    public static int leftY;
    /**
     * Vertical position in pixels shifted left by 8; leftY and leftRow are recomputed from it
     * every frame.
     */
    public static int leftYFixed;
    public static int leftColor;
    /**
     * Chunks are column runs left hanging after a clear. The arrays below are indexed by chunk
     * number and sized columns * rows / 2 in initLayout.
     */
    public static int chunkCount;
    public static Image[] chunkImages;
    /**
     * Pixel y of each chunk's lower edge, which advances while the chunk falls.
     */
    public static int[] chunkBottom;
    public static int[] chunkColumn;
    public static int[] chunkLastRow;
    /**
     * Brick colors of a chunk from top to bottom, written back to the board when it lands.
     */
    public static byte[][] chunkCells;
    /**
     * 1 while the chunk is still falling, 0 once it has been placed.
     */
    public static int[] chunkActive;
    public static Graphics[] chunkGraphics;
    /**
     * Chunk height in pixels, always a whole number of cells.
     */
    public static int[] chunkHeight;
    public static int rightCol;
    public static int rightRow;
    public static int rightX;
    public static int rightY;
    public static int rightYFixed;
    public static int rightColor;
    public static int rightState;
    /**
     * Index 0 to 3 into the rotation tables, advanced by one per successful rotation.
     */
    public static int rotation;
    /**
     * Cell offsets applied per rotation step. Start with left at (c, r) and right at (c+1, r).
     * Step 0 moves right to (c, r+1), below left. Step 1 moves left to (c+1, r+1), beside it. Step
     * 2 moves left to (c, r+2), below right. Step 3 moves right to (c+1, r+2), so the pair is
     * horizontal again, two rows lower.
     */
    public static final int[] LEFT_ROTATE_COL = {
        0, 1, -1, 0
    };
    public static final int[] LEFT_ROTATE_ROW = {
        0, 1, 1, 0
    };
    public static final int[] RIGHT_ROTATE_COL = {
        -1, 0, 0, 1
    };
    public static final int[] RIGHT_ROTATE_ROW = {
        1, 0, 0, 1
    };
    /**
     * Pixel versions of the rotation tables. The initial values assume 12-pixel cells, and
     * initLayout rescales them to cellWidth.
     */
    public static int[] leftRotateX = {
        0, 12, -12, 0
    };
    public static int[] leftRotateY = {
        0, 12, 12, 0
    };
    public static int[] rightRotateX = {
        -12, 0, 0, 12
    };
    public static int[] rightRotateY = {
        12, 0, 0, 12
    };
    /**
     * Added to the fixed-point y of each falling brick per frame, so 256 is one pixel per frame
     * before update scales it.
     */
    public static int fallSpeed = 256;
    public static int screenHeight2;
    /**
     * Geometry of a centered text box of scrollLines lines, computed in initLayout.
     */
    public static int scrollBoxTop;
    public static int scrollBoxHeight;
    public static int scrollBoxWidth;
    public static int scrollLines;
    public static boolean largeLayout;
    public static int fontHeight;
    public static int hudMargin;
    public static int contentWidth;
    public static int lineHeight;
    public static int hudOffsetX;
    /**
     * initLayout always sets cellHeight equal to cellWidth, and much of the board code uses
     * cellWidth for vertical distances too.
     */
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Defaults until initLayout picks the board size from the screen.
     */
    public static int columns = 6;
    public static int rows = 8;
    public static int scoreListTop;
    /**
     * Number of high scores shown and ranked: 3 on screens 65 pixels high or less in the smallest
     * layout, 5 otherwise.
     */
    public static int highScoreCount;
    /**
     * Null until the first non-null render call, which only saves it and runs initLayout.
     */
    public static Graphics firstGraphics;
    public static boolean fullCanvasSupported;
    /**
     * Play time in milliseconds, raised by 100 per loop pass while no menu is open. spawnPiece
     * ends the game once it passes 120000, and render blinks a label from it.
     */
    public static int elapsedTime;
    /**
     * Last pressed key, cleared on release; the menu and the hint dialogs consume it.
     */
    public static int pendingKey;

    /**
     * Math.abs turns the possibly negative remainder into a value from 0 to limit - 1. E.g. a draw
     * of -13 with limit 6 gives a remainder of -1, which becomes 1.
     */
    private static int randomInt(int limit) {
        return Math.abs(random.nextInt() % limit);
    }

    /**
     * Repaints every board cell into the buffer, black for empty and the brick image otherwise.
     * This also erases bricks that were cleared.
     */
    private static void drawBoard() {
        bufferGraphics.setColor(0x000000);
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                byte cell = board[x][y];
                if (cell == -1) {
                    bufferGraphics.fillRect(x * cellWidth, y * cellWidth, cellWidth, cellWidth);
                } else {
                    bufferGraphics.drawImage(brickImages[cell], x * cellWidth, y * cellWidth, 0);
                }
            }
        }
    }

    /**
     * Inclusive at both ends, e.g. inRange(120, 90, 120) is true.
     */
    private static boolean inRange(int value, int min, int max) {
        return value >= min & value <= max;
    }

    /**
     * Chooses the cell size, board columns and rows, score count and HUD metrics from the screen
     * size and device probes, then allocates the board and chunk arrays. render calls it on its
     * first frame, before run slices bricks at cellWidth. E.g. a 128 by 128 screen falls to the
     * last branch: 12-pixel cells, 6 columns, 128 / 12 = 10 rows and 10 pixels of bottom padding.
     */
    private void initLayout() {
        particleCount = 15;
        try {
            // This class probe raises the particle count, a later probe lowers it again, and the
            // tallest layout raises it once more, so the order of these steps decides the final
            // value.
            Class.forName("com.nokia.mid.ui.FullCanvas");
            fullCanvasSupported = true;
            particleCount = 40;
        } catch (Exception ex) {}
        if (GameBase.compactMode && GameBase.screenHeight < 100) {
            // Small compact screens start with every hint already shown.
            hintFlags[1] = hintFlags[0] = hintFlags[2] = hintFlags[3] = 0;
        }
        try {
            Class.forName("com.siemens.mp.media.Player");
            particleCount = 15;
        } catch (ClassNotFoundException ex) {}
        if (GameBase.screenWidth < 101) {
            largeLayout = false;
            cellWidth = 8;
            cellHeight = 8;
            columns = 6;
            // E.g. a 65-pixel-high screen gets 8 rows and only 3 high scores.
            rows = (GameBase.screenHeight) / 8;
            if (GameBase.screenHeight > 65) {
                highScoreCount = 5;
            } else {
                highScoreCount = 3;
            }
            if (GameBase.screenHeight > 80) {
                layoutBottom = 4;
            }
        } else if ((GameBase.screenWidth < 126 && GameBase.screenHeight > 79) || inRange(GameBase.screenHeight, 90, 120)) {
            largeLayout = true;
            cellWidth = 10;
            cellHeight = 10;
            columns = 6;
            // E.g. a 120-pixel-high screen gives 12 rows, reduced to 11 because the height exceeds
            // 80.
            rows = (GameBase.screenHeight) / 10;
            if (GameBase.screenHeight > 80) {
                rows--;
            }
            highScoreCount = 5;
            layoutBottom = 0;
            if (GameBase.screenHeight > 100) {
                layoutBottom = 10;
            }
        } else if (GameBase.screenHeight > 240) {
            particleCount = 40;
            largeLayout = true;
            cellWidth = 22;
            cellHeight = 22;
            rows = (GameBase.screenHeight) / 24;
            if (GameBase.screenHeight == rows * 12) {
                rows--;
            }
            highScoreCount = 5;
            layoutBottom = 14;
        } else {
            largeLayout = true;
            cellWidth = 12;
            cellHeight = 12;
            columns = 6;
            // Wider screens get 8 columns instead of 6.
            if (GameBase.screenWidth > 160) {
                columns = 8;
            }
            rows = (GameBase.screenHeight) / cellHeight;
            // A board that would fill the height exactly loses a row, e.g. 144 pixels gives 12
            // rows, reduced to 11.
            if (GameBase.screenHeight == rows * 12) {
                rows--;
            }
            highScoreCount = 5;
            if (GameBase.screenHeight < 240) {
                layoutBottom = 10;
            } else {
                layoutBottom = 14;
            }
        }
        if (GameBase.compactMode) {
            largeLayout = false;
        }
        // Starts with no rank, so the game-over screen treats an unplayed table as no new record.
        scoreRank = highScoreCount;
        // Rescales the rotation pixel offsets to the chosen cell size, e.g. with 10-pixel cells
        // the 12s become 10s.
        for (int i = 0; i < 4; ++i) {
            leftRotateX[i] = LEFT_ROTATE_COL[i] * cellWidth;
            leftRotateY[i] = LEFT_ROTATE_ROW[i] * cellWidth;
            rightRotateX[i] = RIGHT_ROTATE_COL[i] * cellWidth;
            rightRotateY[i] = RIGHT_ROTATE_ROW[i] * cellWidth;
        }
        // A chunk needs at least one empty cell below it, so columns * rows / 2 bounds how many
        // can exist; e.g. a 6 by 10 board allows 30.
        board = new byte[columns][rows];
        chunkImages = new Image[columns * rows / 2];
        chunkBottom = new int[columns * rows / 2];
        chunkColumn = new int[columns * rows / 2];
        chunkLastRow = new int[columns * rows / 2];
        chunkCells = new byte[columns * rows / 2][rows];
        chunkActive = new int[columns * rows / 2];
        chunkGraphics = new Graphics[columns * rows / 2];
        chunkHeight = new int[columns * rows / 2];
        if (GameBase.screenHeight < 240) {
            hudOffsetX = 10;
        } else {
            hudOffsetX = 16;
        }
        if (GameBase.screenHeight < 100) {
            scrollLines = 4;
        } else if (GameBase.screenHeight < 120) {
            scrollLines = 5;
        } else if (GameBase.screenHeight < 130) {
            scrollLines = 6;
        } else {
            scrollLines = 8;
        }
        screenHeight2 = GameBase.screenHeight;
        MenuScreen.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = MenuScreen.font.getHeight();
        if (GameBase.motorolaDevice) {
            fontHeight -= 4;
        }
        // Centers a list of highScoreCount lines, each fontHeight + 1 high. E.g. height 128, font
        // height 13 and 5 lines give (128 - 70) / 2 = 29.
        scoreListTop = (GameBase.screenHeight - ((fontHeight + 1) * highScoreCount)) / 2;
        scrollBoxHeight = fontHeight * scrollLines;
        scrollBoxTop = (GameBase.screenHeight - scrollBoxHeight) / 2;
        scrollBoxWidth = GameBase.screenWidth - 4;

        lineHeight = fontHeight;
        hudMargin = 8;
        contentWidth = GameBase.screenWidth - hudMargin * 2;
        if (GameBase.screenHeight < 112) {
            hudOffsetX = 5;
        }
        largeLayout = false;
    }

    // true when the cell is outside the board or already occupied
    private static boolean isBlocked(int x, int y) {
        // Treating cells off the board as blocked lets the same test serve as wall and floor, e.g.
        // row == rows stops a falling brick on the bottom row.
        if (x >= 0 && x < columns && y >= 0 && y < rows && board[x][y] == -1) {
            return false;
        }
        return true;
    }

    /**
     * Loads all resources, shows the title, builds the play buffer, then loops until
     * quitRequested, pacing frames to about 80 ms. Any exception that escapes the body ends the
     * application.
     */
    public final void run() {
        menuScreen = new MenuScreen();
        GameBase.refreshScreen();
        GameBase.refreshScreen();
        GameBase.refreshScreen();
        try {
            Thread.sleep(100);
            // Fifty slots cover the largest particleCount of 40.
            particleX = new int[50];
            particleY = new int[50];
            particleVx = new int[50];
            particleVy = new int[50];
            particleAlpha = new int[50];
            // Must run before the assignments below, because it allocates texts.
            loadHelpText();
            // Replaces two message blocks with fixed text about the play-time limit.
            texts[53] = "0Play time is";
            texts[54] = "0limited to";
            texts[55] = "02 minutes";
            texts[56] = "0in";
            texts[57] = "0DEMO version";
            texts[60] = "6If you like";
            texts[61] = "6this game";
            texts[62] = "6you could buy";
            texts[63] = "6it at";
            texts[64] = "1games.example";
            // Starts engine slots 0 to 5 with the given names; the probes below release some of
            // these slots on certain devices.
            GameBase.startEngine(0, "0", 1);
            GameBase.startEngine(1, "1", 1);
            GameBase.startEngine(2, "2", 1);
            GameBase.startEngine(3, "3", 1);
            GameBase.startEngine(4, "4", 1);
            GameBase.startEngine(5, "5", 1);
            // The chain stops at the first class found. FullCanvas keeps all slots; the Vector3D
            // class releases 3 and 5; the media Player class releases 3, 4 and 5 on screens wider
            // than 129.
            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
            } catch (Exception e) {
                try {
                    Class.forName("com.motorola.graphics.j3d.Vector3D");
                    GameBase.releaseSlot(3);
                    GameBase.releaseSlot(5);
                } catch (Exception ee) {
                    try {
                        Class.forName("com.siemens.mp.media.Player");
                        if (GameBase.screenWidth > 129) {
                            largeLayout = false;
                            GameBase.releaseSlot(3);
                            GameBase.releaseSlot(4);
                            GameBase.releaseSlot(5);
                        }
                    } catch (Exception eee) {}
                }
            }
            // Loads the sound setting, scores and hint flags from storage, writing defaults on
            // first launch.
            saveState(true);
            try {
                avatarImage = Image.createImage("/avatar.png");
                dialogImage = Image.createImage("/dialog.png");
                arrowImage = Image.createImage("/triangle.png");
                if (GameBase.screenHeight < 90) {
                    backgroundImage = Image.createImage("/vendor.png");
                } else if (GameBase.screenWidth > 175) {
                    backgroundImage = Image.createImage("/title176.png");
                } else {
                    backgroundImage = Image.createImage("/title.png");
                }
                // Title phase: render draws backgroundImage centered while this loop refreshes
                // every 100 ms. It ends after 5 seconds or when gameState leaves 0, and a failed
                // image load skips straight to the menu.
                gameState = 0;
                long t = System.currentTimeMillis();
                GameBase.playSound(0);
                do {
                    GameBase.refreshScreen();
                    Thread.sleep(100);
                } while ((System.currentTimeMillis() - t < 5000L) && gameState == 0);
            } catch (Exception e) {}
            // Opening the menu screen with dirty set makes render draw the menu instead of the
            // game.
            gameState = 1;
            MenuScreen.setScreen(0);
            MenuScreen.dirty = true;
            try {
                digitsImage = Image.createImage("/digit6.png");
                gameOverImage = Image.createImage("/gameover.png");
                // Each branch loads a sheet with the six colors side by side. Brick i is copied by
                // drawing the sheet shifted left by i * cellWidth into a cell-sized image, e.g.
                // the third 12-pixel brick is drawn at x -24.
                if (GameBase.screenWidth < 101) {
                    backgroundImage = null;
                    backgroundImage = Image.createImage("/bricks8.png");
                    for (int i = 0; i < 6; i++) {
                        brickImages[i] = Image.createImage(cellWidth, cellHeight);
                        brickImages[i].getGraphics().drawImage(backgroundImage, -(i * cellWidth), 0, 0);
                    }
                    brickImages[6] = Image.createImage("/mask8_1.png");
                    brickImages[7] = Image.createImage("/mask8_2.png");
                } else if ((GameBase.screenWidth < 126 && GameBase.screenHeight > 79) || inRange(GameBase.screenHeight, 90, 120)) {
                    backgroundImage = null;
                    backgroundImage = Image.createImage("/bricks10.png");
                    for (int i = 0; i < 6; i++) {
                        brickImages[i] = Image.createImage(cellWidth, cellHeight);
                        brickImages[i].getGraphics().drawImage(backgroundImage, -(i * cellWidth), 0, 0);
                    }
                    brickImages[6] = Image.createImage("/mask10_1.png");
                    brickImages[7] = Image.createImage("/mask10_2.png");
                } else if (GameBase.screenHeight < 240) {
                    backgroundImage = null;
                    backgroundImage = Image.createImage("/bricks12.png");
                    for (int i = 0; i < 6; i++) {
                        brickImages[i] = Image.createImage(cellWidth, cellHeight);
                        brickImages[i].getGraphics().drawImage(backgroundImage, -(i * cellWidth), 0, 0);
                    }
                    brickImages[6] = Image.createImage("/mask12_1.png");
                    brickImages[7] = Image.createImage("/mask12_2.png");
                } else {
                    backgroundImage = null;
                    backgroundImage = Image.createImage("/bricks22.png");
                    for (int i = 0; i < 6; i++) {
                        brickImages[i] = Image.createImage(cellWidth, cellHeight);
                        brickImages[i].getGraphics().drawImage(backgroundImage, -(i * cellWidth), 0, 0);
                    }
                    brickImages[6] = Image.createImage("/mask22_1.png");
                    brickImages[7] = Image.createImage("/mask22_2.png");
                }
                // The sheet is released before allocating the screen-sized buffer, which becomes
                // the backdrop every playing frame copies.
                backgroundImage = null;
                System.gc();
                backgroundImage = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
                bufferGraphics = backgroundImage.getGraphics();
                bufferGraphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
                Image left;
                if (GameBase.screenHeight < 112) {
                    left = Image.createImage("/l80.png");
                } else if (GameBase.screenHeight < 240) {
                    left = Image.createImage("/l220.png");
                } else {
                    left = Image.createImage("/l320.png");
                }
                // Pixel y of the bottom of the board area including padding, e.g. 10 rows of 12
                // plus 10 gives 130. The border images are aligned so their bottoms meet it.
                int cy = rows * cellHeight + layoutBottom;
                bufferGraphics.drawImage(left, 0, cy - left.getHeight(), 0);
                layoutMarginX = left.getWidth();
                Image bottom;
                if (GameBase.screenHeight > 80 && GameBase.screenHeight < 112) {
                    bottom = Image.createImage("/bottom60.png");
                } else if (GameBase.screenHeight < 240) {
                    bottom = Image.createImage("/bottom96.png");
                } else {
                    bottom = Image.createImage("/bottom240.png");
                }
                // From here on layoutBottom holds the bottom border height rather than the
                // padding.
                layoutBottom = bottom.getHeight();
                // Clips the bottom border to the board width so it sits between the side images.
                bufferGraphics.setClip(layoutMarginX, cy - bottom.getHeight(), columns * cellWidth, bottom.getHeight());
                bufferGraphics.drawImage(bottom, layoutMarginX, cy - bottom.getHeight(), 0);
                if (GameBase.screenHeight < 81) {
                    bufferGraphics.setColor(194, 222, 249);
                    bufferGraphics.fillRect(layoutMarginX, GameBase.screenHeight - 1, columns * cellWidth, 1);
                }
                Image right;
                if (GameBase.screenHeight < 112) {
                    right = Image.createImage("/r80.png");
                } else if (GameBase.screenHeight < 240) {
                    right = Image.createImage("/r220.png");
                } else {
                    right = Image.createImage("/r320.png");
                }
                bufferGraphics.setClip(0, 0, GameBase.screenWidth, cy);
                bufferGraphics.drawImage(right, layoutMarginX + columns * cellWidth, cy - right.getHeight(), 0);
                // Top of the HUD labels, centering an 80-pixel column; e.g. a 128-high screen
                // starts at 24, and screens under 80 start at 0.
                int cy2 = (GameBase.screenHeight - 80) / 2;
                if (GameBase.screenHeight < 80) {
                    cy2 = 0;
                }
                Image scoreLabel = Image.createImage("/score.png");
                hudLeftX = layoutMarginX * 2 + columns * cellWidth;
                hudCenterX = hudLeftX + (GameBase.screenWidth - (hudLeftX)) / 2;
                bufferGraphics.drawImage(scoreLabel, hudCenterX, cy2, Graphics.HCENTER | Graphics.TOP);
                scoreY = cy2 + scoreLabel.getHeight() + 2;
                // Short screens draw no speed label, and speedY is pushed below the screen so the
                // speed digit falls outside the visible area.
                if (GameBase.screenHeight > 70) {
                    Image speedLabel = Image.createImage("/speed.png");
                    bufferGraphics.drawImage(speedLabel, hudCenterX, scoreY + 12, Graphics.HCENTER | Graphics.TOP);
                    speedY = scoreY + (12) + speedLabel.getHeight();
                    Image nextLabel = Image.createImage("/next.png");
                    bufferGraphics.drawImage(nextLabel, hudCenterX, speedY + (12), Graphics.HCENTER | Graphics.TOP);
                    nextY = speedY + (12) + nextLabel.getHeight() + 1;
                } else {
                    Image.createImage("/speed.png");
                    speedY = GameBase.screenHeight + 10;
                    Image nextLabel = Image.createImage("/next.png");
                    bufferGraphics.drawImage(nextLabel, hudCenterX, scoreY + 20, Graphics.HCENTER | Graphics.TOP);
                    nextY = scoreY + (20) + nextLabel.getHeight() + 2;
                }
                // Leaves bufferGraphics translated so board code draws at board-relative
                // coordinates; drawScore and spawnPiece offset their HUD drawing against this.
                bufferGraphics.translate(layoutMarginX, 0);
            } catch (Exception e) {}
            quitRequested = false;
            // startGame sets gameState 3, so the first hint dialog appears once the menu closes.
            startGame();
            while (!quitRequested) {
                long ticks = System.currentTimeMillis();
                // While the menu is open, the key stored by onKeyPressed is passed to it once and
                // then cleared. Otherwise 100 ms of play time is counted per pass, whatever the
                // pass really took.
                if (MenuScreen.dirty) {
                    if (pendingKey != 0) {
                        MenuScreen.handleKey(pendingKey);
                        pendingKey = 0;
                    }
                } else {
                    elapsedTime += 100;
                }
                GameBase.refreshScreen();
                System.gc();
                // Sleeps for the rest of an 80 ms frame, or 20 ms if the frame ran long; e.g. 30
                // ms of work is followed by a 50 ms sleep.
                long ms = System.currentTimeMillis() - ticks;
                try {
                    if (ms < 80) {
                        Thread.sleep(80 - ms);
                    } else {
                        Thread.sleep(20);
                    }
                } catch (Exception ex) {}
                Thread.yield();
            }
        } catch (Exception e) {}
        // Reached on quit or on any exception from the body.
        Start.instance.destroyApp(true);
        Start.instance.notifyDestroyed();
    }

    /**
     * Redraws the score and speed digits from a strip of 6-pixel glyphs, showing one glyph at a
     * time through a 6 by 9 clip. Digit d sits at x (d + 1) * 6 in the strip. E.g. score 120 is 18
     * pixels wide and starts at hudCenterX - 9, and its '1' is drawn with the strip shifted 12
     * pixels left.
     */
    private static void drawScore() {
        StringBuffer scoreString = new StringBuffer(5);
        scoreString.append(score);
        // Temporarily shifts the buffer translation for HUD drawing; the translate at the end
        // restores it.
        bufferGraphics.translate(-hudOffsetX, 0);
        bufferGraphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
        bufferGraphics.setColor(0x000000);
        // Clears the old score row first, since the new number may have fewer digits.
        bufferGraphics.fillRect(hudLeftX, scoreY, GameBase.screenWidth, 9);
        int pos = (hudCenterX) - (scoreString.length() * 6 >> 1);
        for (int i = 0; i < scoreString.length(); ++i) {
            int digit = scoreString.charAt(i) - '0' + 1;
            bufferGraphics.setClip(pos, scoreY, 6, 9);
            bufferGraphics.drawImage(digitsImage, pos - digit * 6, scoreY, Graphics.LEFT | Graphics.TOP);
            pos += 6;
        }
        // level + 1 selects glyph position level + 1, which holds the digit for level, so a single
        // digit is shown.
        int speedDigit = level + 1;
        bufferGraphics.setClip(hudCenterX - 3, speedY, 6, 9);
        bufferGraphics.fillRect(hudCenterX - 3, speedY, 6, 9);
        bufferGraphics.drawImage(digitsImage, hudCenterX - 3 - speedDigit * 6, speedY, 0);
        bufferGraphics.translate(hudOffsetX, 0);
        bufferGraphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
    }

    /**
     * Resets the score, level and board, picks the first preview pair, spawns a pair and repaints
     * the board. gameState 3 shows a hint dialog before play starts.
     */
    public static void startGame() {
        chunkCount = 0;
        gameState = 3;
        level = 1;
        gameOverCounter = 0;
        clearedCount = 0;
        score = 0;
        drawScore();
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                board[x][y] = -1;
            }
        }
        nextColorA = randomInt(6);
        do {
            nextColorB = randomInt(6);
        } while (nextColorB == nextColorA);
        // spawnPiece turns the preview into the falling pair and picks a new preview, so the first
        // pair is the one chosen above.
        spawnPiece();
        drawBoard();
    }

    /**
     * Advances the left brick by fallSpeed and blinks an arrow at its landing cell. When the cell
     * below is blocked, the brick lands and is written into board and the buffer. E.g. fallSpeed
     * 256 moves one pixel per frame, so with 12-pixel cells the row changes every 12 frames.
     */
    private static void updateLeftPiece() {
        if (leftState == 1) {
            // vertical position is kept in 8-bit fixed point
            leftYFixed += fallSpeed;
            leftY = leftYFixed >> 8;
            leftRow = leftY / cellWidth;
            int y;
            // Scans down from the next row to the first blocked cell; y - 1 is where the brick
            // will come to rest.
            for (y = leftRow + 1; y < rows && !isBlocked(leftCol, y); y++) {
                ;
            }
            // The arrow shows only when the landing cell is at least two rows below, and only on 7
            // of every 16 frames.
            if (y - 2 > leftRow && (frameCounter & 15) > 8) {
                screenGraphics.drawImage(arrowImage, leftCol * cellWidth + (cellWidth - 7) / 2, y * cellHeight - 6, 0);
            }
            if (isBlocked(leftCol, leftRow + 1)) {
                leftState = 0;
                // Snaps to the top of the current row, dropping any part-row offset.
                leftY = leftRow * cellWidth;
                leftYFixed = leftY << 8;
                bufferGraphics.drawImage(brickImages[leftColor], leftX, leftY, 0);
                board[leftCol][leftRow] = (byte) leftColor;
                GameBase.playSound(3);
            }
            // Drawn on the screen every frame, including the frame it lands, so it does not
            // flicker before the buffer copy shows it.
            screenGraphics.drawImage(brickImages[leftColor], leftX, leftY, 0);
        }
    }

    /**
     * Same steps as updateLeftPiece for the right brick; update decides which of the two runs
     * first.
     */
    private static void updateRightPiece() {
        if (rightState == 1) {
            rightYFixed += fallSpeed;
            rightY = rightYFixed >> 8;
            rightRow = rightY / cellWidth;
            int y;
            for (y = rightRow + 1; y < rows && !isBlocked(rightCol, y); y++) {
                ;
            }
            if (y - 2 > rightRow && (frameCounter & 15) > 8) {
                screenGraphics.drawImage(arrowImage, rightCol * cellWidth + (cellWidth - 7) / 2, y * cellHeight - 6, 0);
            }
            if (isBlocked(rightCol, rightRow + 1)) {
                rightState = 0;
                rightY = rightRow * cellWidth;
                rightYFixed = rightY << 8;
                bufferGraphics.drawImage(brickImages[rightColor], rightX, rightY, 0);
                board[rightCol][rightRow] = (byte) rightColor;
                GameBase.playSound(3);
            }
            screenGraphics.drawImage(brickImages[rightColor], rightX, rightY, 0);
        }
    }

    /**
     * Makes the preview pair the falling pair at row 0 in random adjacent columns and draws a new
     * preview. The game ends when the time limit has passed or either spawn column is occupied at
     * row 1.
     */
    private static void spawnPiece() {
        // Repaints the board into the buffer, including cells cleared in the last pass.
        drawBoard();
        fastDrop = false;
        rotation = 0;
        chainCount = 0;
        leftState = 1;
        rightState = 1;
        leftColor = nextColorA;
        rightColor = nextColorB;
        nextColorA = randomInt(6);
        do {
            nextColorB = randomInt(6);
        } while (nextColorB == nextColorA);
        // The buffer is translated by layoutMarginX, so subtracting it places the preview under
        // the next label, with the first brick left of center.
        bufferGraphics.drawImage(brickImages[nextColorA], hudCenterX - cellWidth - layoutMarginX, nextY, 0);
        bufferGraphics.drawImage(brickImages[nextColorB], hudCenterX - layoutMarginX, nextY, 0);
        // Picks a column from 0 to columns - 2, leaving room for the right brick at leftCol + 1.
        leftCol = randomInt(columns - 1);
        rightCol = leftCol + 1;
        // demo time limit
        if (elapsedTime > 120000) {
            // 18 starts the game-over wipe in render.
            gameOverCounter = 18;
            gameState = 2;
        }
        if (board[leftCol][1] != -1 || board[rightCol][1] != -1) {
            gameOverCounter = 18;
            gameState = 2;
        }
        leftX = leftCol * cellWidth;
        rightX = leftX + cellWidth;
        leftRow = 0;
        rightRow = 0;
        leftYFixed = 0;
        rightYFixed = 0;
    }

    /**
     * Reads a count byte and that many UTF strings from /hlp into texts, storing empty strings as
     * null; an I/O failure leaves the rest unread. It then appends the MIDlet-Version property to
     * entry 36 and shares the array with MenuScreen.
     */
    private void loadHelpText() {
        try {
            DataInputStream hlp = new DataInputStream(getClass().getResourceAsStream("/hlp"));
            int numLines = hlp.readUnsignedByte();
            texts = new String[numLines];
            int i = 0;
            do {
                texts[i] = hlp.readUTF();
                if (texts[i].length() == 0) {
                    texts[i] = null;
                }
                i++;
            } while (i < numLines);
            hlp.close();
        } catch (Exception ex) {}
        texts[36] = texts[36].concat(Start.instance.getAppProperty("MIDlet-Version"));

        MenuScreen.menuItems = texts;
    }

    /**
     * Advances one frame of play in three phases: the clear flash, falling chunks, then the
     * falling pair with input. Only render calls it, and only while gameState is 1.
     */
    private void update() {
        // Flash phase: cleared cells alternate between white on odd flashTimer values and their
        // brick image on even ones.
        if (flashTimer > 0) {
            bufferGraphics.setColor(0xffffff);
            // Last flash step: the color switches to black so the final odd pass erases the
            // cleared cells, and the particles and popup are started.
            if (flashTimer == 1) {
                bufferGraphics.setColor(0x000000);
                for (int i = 0; i < chunkCount; i++) {
                    int height = chunkHeight[i];
                    int top = chunkBottom[i] - height;
                    int x = chunkColumn[i] * cellWidth;
                    bufferGraphics.fillRect(x, top, cellWidth, height);
                }
                for (int i = 0; i < particleCount; i++) {
                    // Every particle starts at the middle cleared cell, index removedCount >> 1.
                    particleX[i] = removedX[removedCount >> 1] << 8;
                    particleY[i] = removedY[removedCount >> 1] << 8;
                    // With remainders between -1535 and 1535, vx lies from -2303 to 767 and vy
                    // from -1023 to 0, in 1/256 pixel, so particles start upward. Gray levels lie
                    // from 129 to 255.
                    particleVx[i] = -768 + random.nextInt() % 1536;
                    particleVy[i] = -(random.nextInt() % 512 + 512);
                    particleAlpha[i] = 192 + random.nextInt() % 64;
                }
                // The popup appears when more than three cells are cleared, during a chain, or at
                // random about one time in sixteen.
                if (removedCount > 3 || chainCount > 1 || (random.nextInt() & 0xf) == 2) {
                    popupX = removedX[removedCount >> 1];
                    popupY = removedY[removedCount >> 1];
                    popupDx = random.nextInt() % 3 + 1;
                    popupDy = 2;
                    popupTimer = 24;
                    // Shows the base points; e.g. 4 cells at level 1 give 4 * 2 * 2 = 16, and in a
                    // chain of 2 the text reads +16x2.
                    popupText = "+" + removedCount * (removedCount - 2) * (level + 1);
                    if (chainCount != 1) {
                        popupText = popupText + "x" + chainCount;
                    }
                    popupColor = POPUP_COLORS[removedColor[0]];
                }
            }
            int i = removedCount;
            do {
                i--;
                if ((flashTimer & 1) == 1) {
                    bufferGraphics.fillRect(removedX[i], removedY[i], cellWidth, cellWidth);
                } else {
                    bufferGraphics.drawImage(brickImages[removedColor[i]], removedX[i], removedY[i], 0);
                }
            } while (i > 0);
            flashTimer--;
            if (flashTimer == 0) {
                // The chain multiplier applies only here, so the example above adds 32.
                score += removedCount * (removedCount - 2) * (level + 1) * chainCount;
                clearedCount += removedCount;
                GameBase.playSound(4);
                // The first chain shows hint dialog 5 once and clears its flag.
                if (chainCount > 1 && hintFlags[2] != 0) {
                    gameState = 5;
                    hintFlags[2] = 0;
                }
                int previousLevel = level;
                // E.g. 103 cells cleared gives level 3.
                level = clearedCount / 50 + 1;
                if (level > previousLevel) {
                    if (hintFlags[1] != 0) {
                        gameState = 4;
                        hintFlags[1] = 0;
                    } else if (hintFlags[3] != 0 && level > 1) {
                        texts[129] = texts[131] + level;
                        gameState = 6;
                    }
                }
                drawScore();
                removedCount = 0;
                // Detaches hanging runs in every column; if any exist, leftState becomes 3 and the
                // runs fall next.
                for (int col = 0; col < columns; col++) {
                    compactColumn(col);
                }
            }
            // No input or piece movement happens during the flash.
            return;
        }
        // state 3: loose column chunks are falling after a clear
        if (leftState == 3) {
            // Each active chunk moves 4 pixels, and 4 more when the cell at its new lower edge is
            // free, so it falls 8 pixels per frame. Otherwise it snaps to the row grid, is painted
            // into the buffer and its cells are written back. E.g. a lower edge at 60 with
            // 12-pixel cells moves to 64, row 5; if that row is free it reaches 68.
            int remaining = chunkCount;
            for (int i = 0; i < chunkCount; i++) {
                if (chunkActive[i] != 0) {
                    chunkBottom[i] += 4;
                    int height = chunkHeight[i];
                    int top = chunkBottom[i] - height;
                    int x = chunkColumn[i] * cellWidth;
                    int y;
                    if (!isBlocked(chunkColumn[i], chunkBottom[i] / cellWidth)) {
                        chunkBottom[i] += 4;
                        y = top + 4;
                    } else {
                        y = (top / cellHeight) * cellHeight;
                        GameBase.playSound(3);
                        bufferGraphics.drawImage(chunkImages[i], x, y, 0);
                        chunkActive[i] = 0;
                        int row = y / cellWidth;
                        int col = x / cellWidth;
                        int left = chunkHeight[i];
                        int k = 0;
                        do {
                            board[col][row] = chunkCells[i][k];
                            row++;
                            k++;
                        } while ((left -= cellWidth) > 0);
                    }
                    screenGraphics.drawImage(chunkImages[i], x, y, 0);
                } else {
                    remaining--;
                }
                // Once every chunk is placed, the chunk phase ends and the images are dropped so
                // they can be reclaimed.
                if (remaining == 0) {
                    chunkCount = 0;
                    leftState = 0;
                    i = chunkImages.length - 1;
                    do {
                        chunkImages[i] = null;
                        chunkGraphics[i] = null;
                    } while (--i >= 0);
                }
            }
        }
        // Both bricks and all chunks have settled, so look for matches. If none are found,
        // flashTimer stays 0 and a new pair spawns. Otherwise the flash, chunks and another pass
        // follow, and each pass raises chainCount.
        if (leftState == 0 && rightState == 0) {
            resolveMatches();
            if (leftState == 0 && flashTimer == 0) {
                spawnPiece();
            }
        }
        switch (level) {
            case 1:
                fallSpeed = 256;
                break;
            case 2:
                fallSpeed = 384;
                break;
            case 3:
                fallSpeed = 512;
                break;
            case 4:
                fallSpeed = 640;
                break;
            case 5:
                fallSpeed = 896;
                break;
            default:
                fallSpeed = 1024;
                break;
        }
        // Scales the speed to the board height so a drop takes the same number of frames on every
        // layout; e.g. level 1 with 10 rows of 12 pixels gives 256 * 120 / 118 = 260.
        fallSpeed = fallSpeed * (rows * cellHeight) / 118;
        if (fastDrop) {
            fallSpeed *= 6;
        }
        // Caps movement at one cell per frame so the row + 1 landing test never skips a cell; e.g.
        // a fast drop of 260 * 6 = 1560 stays under 12 << 8 = 3072.
        if (fallSpeed > cellHeight << 8) {
            fallSpeed = cellHeight << 8;
        }
        // Each request moves the pair one column. Both the current and the next row are checked
        // because a brick may be partway between them. If either brick is blocked, neither moves,
        // which keeps the pair together.
        if (moveLeftRequested) {
            boolean leftBlocked = false;
            boolean rightBlocked = false;
            if (leftState == 1) {
                leftBlocked = isBlocked(leftCol - 1, leftRow) || isBlocked(leftCol - 1, leftRow + 1);
            }
            if (rightState == 1) {
                rightBlocked = isBlocked(rightCol - 1, rightRow) || isBlocked(rightCol - 1, rightRow + 1);
            }
            if (!leftBlocked && !rightBlocked) {
                if (leftState == 1) {
                    leftX -= cellWidth;
                    leftCol--;
                }
                if (rightState == 1) {
                    rightX -= cellWidth;
                    rightCol--;
                }
            }
            moveLeftRequested = false;
        }
        if (moveRightRequested) {
            boolean leftBlocked = false;
            boolean rightBlocked = false;
            if (leftState == 1) {
                leftBlocked = isBlocked(leftCol + 1, leftRow) || isBlocked(leftCol + 1, leftRow + 1);
            }
            if (rightState == 1) {
                rightBlocked = isBlocked(rightCol + 1, rightRow) || isBlocked(rightCol + 1, rightRow + 1);
            }
            if (!leftBlocked && !rightBlocked) {
                if (leftState == 1) {
                    leftX += cellWidth;
                    leftCol++;
                }
                if (rightState == 1) {
                    rightX += cellWidth;
                    rightCol++;
                }
            }

            moveRightRequested = false;
        }
        // The lower brick updates first, so in a vertical pair it lands before the upper one tests
        // the cell beneath it.
        if (leftYFixed > rightYFixed) {
            updateLeftPiece();
            updateRightPiece();
        } else {
            updateRightPiece();
            updateLeftPiece();
        }
        // Rotation needs both bricks falling, and each target cell is tested one row lower, for
        // the same reason as the moves. The rows also increase, so a full cycle of four steps
        // lowers the pair by two rows.
        if (rotateRequested && leftState == 1 && rightState == 1) {
            boolean blocked = isBlocked(leftCol + LEFT_ROTATE_COL[rotation], leftRow + LEFT_ROTATE_ROW[rotation] + 1)
                    || isBlocked(rightCol + RIGHT_ROTATE_COL[rotation], rightRow + RIGHT_ROTATE_ROW[rotation] + 1);

            if (!blocked) {
                leftYFixed += leftRotateY[rotation] << 8;
                leftX += leftRotateX[rotation];
                leftCol += LEFT_ROTATE_COL[rotation];
                leftRow += LEFT_ROTATE_ROW[rotation];
                rightYFixed += rightRotateY[rotation] << 8;
                rightX += rightRotateX[rotation];
                rightCol += RIGHT_ROTATE_COL[rotation];
                rightRow += RIGHT_ROTATE_ROW[rotation];
                rotation = rotation + 1 & 3;
            }
            rotateRequested = false;
        }
    }

    /**
     * Synchronized frame entry. The first non-null call only saves the graphics and runs
     * initLayout. Later calls draw the open menu or the current gameState, running update during
     * play.
     */
    public final synchronized void render(Graphics g) {
        if (g == null) {
            return;
        }
        if (firstGraphics == null) {
            firstGraphics = g;
            initLayout();
            return;
        }
        screenGraphics = g;
        frameCounter++;
        int y1;
        if (MenuScreen.dirty) {
            MenuScreen.draw(screenGraphics);
            return;
        }
        switch (gameState) {
            case 0: // title
                y1 = (GameBase.screenHeight - backgroundImage.getHeight()) / 2;
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
                screenGraphics.drawImage(backgroundImage, GameBase.screenWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                break;
            case 1: // playing
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                screenGraphics.translate(hudOffsetX, 0);
                update();
                // Particles fall under a gravity of 64 per frame, a quarter pixel, and fade by 8
                // gray levels each frame. Indexes 0 to 24 draw 1-pixel dots, 25 to 34 draw 2-pixel
                // dots and the rest draw 3-pixel dots.
                if (particleCount > 0) {
                    for (int p = 0; p < particleCount; p++) {
                        int alpha = particleAlpha[p];
                        if (alpha <= 16) {
                            continue;
                        }
                        particleX[p] += particleVx[p];
                        particleY[p] += particleVy[p];
                        particleVy[p] += 64;
                        screenGraphics.setColor(alpha, alpha, alpha);
                        particleAlpha[p] = alpha - 8;
                        if (p < 25) {
                            screenGraphics.fillRect(particleX[p] >> 8, particleY[p] >> 8, 1, 1);
                        } else if (p < 35) {
                            screenGraphics.fillRect(particleX[p] >> 8, particleY[p] >> 8, 2, 2);
                        } else {
                            screenGraphics.fillRect(particleX[p] >> 8, particleY[p] >> 8, 3, 3);
                        }
                    }
                }
                // The popup is shadowed one pixel to the right, both above and below. It
                // alternates between white and its color each frame and drifts right while popupDy
                // falls from 2 to -6, so it dips and then rises.
                popupTimer--;
                if (popupTimer > 0) {
                    screenGraphics.setColor(0x000000);
                    screenGraphics.drawString(popupText, popupX + 1, popupY - 1, 0);
                    screenGraphics.drawString(popupText, popupX + 1, popupY + 1, 0);
                    screenGraphics.setColor(0xffffff);
                    if ((frameCounter & 1) == 0) {
                        screenGraphics.setColor(popupColor);
                    }
                    screenGraphics.drawString(popupText, popupX, popupY, 0);
                    popupX += popupDx;
                    popupY += popupDy;
                    if (popupDy > -6) {
                        popupDy--;
                    }
                }

                // Shown on 4 of every 8 loop passes of play time.
                if (((elapsedTime / 100) & 7) < 4) {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawString("-DEMO-", (columns * cellWidth + layoutMarginX - screenGraphics.getFont().stringWidth(
                                   "-DEMO-")) / 2, GameBase.screenHeight / 2, Graphics.LEFT | Graphics.TOP);
                }
                screenGraphics.translate(-hudOffsetX, 0);
                break;
            case 2: // game over
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
                // Wipe phase: each frame paints mask 6 into the buffer along the diagonal where
                // column + row equals 18 - gameOverCounter, and mask 7 where column + row equals
                // gameOverCounter - 4. After 1 the counter becomes 20, which starts the fade.
                if (gameOverCounter <= 18) {
                    bufferGraphics.setClip(0, 0, cellWidth * columns, cellHeight * rows);
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    int c = 0;
                    int c1 = 18 - gameOverCounter;
                    do {
                        if (c >= 0 && c1 <= rows - 1) {
                            bufferGraphics.drawImage(brickImages[6], c * cellWidth, c1 * cellWidth, 0);
                        }
                        c++;
                        c1--;
                    } while (c < columns && c1 >= 0);
                    c = gameOverCounter - 9;
                    c1 = 5;
                    do {
                        if (c1 >= 0 && c >= 0) {
                            bufferGraphics.drawImage(brickImages[7], c1 * cellWidth, c * cellWidth, 0);
                        }
                        c++;
                        c1--;
                    } while (c < rows);
                    gameOverCounter--;
                    if (gameOverCounter == 0) {
                        gameOverCounter = 20;
                    }
                } else {
                    // Fade phase: -20 then +28 raises the counter by 8 per frame, so the in-frame
                    // value runs 0, 8, 16 and so on. The box behind the game-over image brightens
                    // to white by 255, with a sound at 256, stays white to 330, then darkens. Past
                    // 540, about 69 frames in, the score is recorded.
                    gameOverCounter -= 20;
                    if (gameOverCounter > 330) {
                        screenGraphics.setColor(255 - (gameOverCounter - 330), 255 - (gameOverCounter - 330),
                                     255 - (gameOverCounter - 330));
                        if (gameOverCounter > 540) {
                            recordScore();
                            gameState = 1;
                            // Chooses the scroll text by whether the score made the table.
                            if (scoreRank != highScoreCount) {
                                MenuScreen.setScreen(4);
                                MenuScreen.initScroll(53);
                            } else {
                                MenuScreen.setScreen(4);
                                MenuScreen.initScroll(50);
                            }
                        }
                    } else {
                        if (gameOverCounter == 256) {
                            GameBase.playSound(2);
                        }
                        if (gameOverCounter > 255) {
                            screenGraphics.setColor(0xffffff);
                        } else {
                            screenGraphics.setColor(gameOverCounter, gameOverCounter, gameOverCounter);
                        }
                    }
                    y1 = (GameBase.screenHeight - gameOverImage.getHeight()) / 2;
                    int x1 = (GameBase.screenWidth - gameOverImage.getWidth()) / 2;
                    screenGraphics.fillRect(x1, y1, gameOverImage.getWidth(), gameOverImage.getHeight());
                    screenGraphics.drawImage(gameOverImage, x1, y1, 0);
                    screenGraphics.setColor(0x000000);
                    gameOverCounter += 28;
                }
                break;
            // Cases 3 to 6 each show a five-line hint block starting at its own index.
            case 3:
                drawMessage(111);
                break;
            case 4:
                drawMessage(116);
                break;
            case 5:
                drawMessage(121);
                break;
            case 6:
                drawMessage(126);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the buffer, the avatar at the bottom right, and a rounded bubble to its left, shifted
     * 3 right and 18 up. The bubble is as wide as the widest of the five lines plus 4 and 6 + 5 *
     * fontHeight high. A confirming key dismisses it back to play.
     */
    private static void drawMessage(int startId) {
        int width = 0;
        if (backgroundImage != null) {
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        int cx = GameBase.screenWidth - avatarImage.getWidth();
        int cy = GameBase.screenHeight - avatarImage.getHeight();
        screenGraphics.drawImage(avatarImage, cx, cy, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 5; i++) {
            if (MenuScreen.font.stringWidth(texts[startId + i]) > width) {
                width = MenuScreen.font.stringWidth(texts[startId + i]);
            }
        }
        width += 4;
        screenGraphics.translate(3, -18);
        int height = 6 + fontHeight * 5;
        screenGraphics.setColor(16777215);
        int left = cx + 2 - width;
        screenGraphics.fillRoundRect(left, GameBase.screenHeight - height, width, height, 8,
                          8);
        screenGraphics.setColor(8421504);
        screenGraphics.drawRoundRect(left, GameBase.screenHeight - height, width, height, 8,
                          8);
        screenGraphics.setColor(0);
        screenGraphics.setFont(MenuScreen.font);
        for (int i = 0; i < 5; i++) {
            screenGraphics.drawString(texts[startId + i], left
                           + width / 2, 3 + GameBase.screenHeight - height + fontHeight * i, Graphics.HCENTER | Graphics.TOP);
        }
        if ((frameCounter & 7) < 3) {
            screenGraphics.drawImage(arrowImage, cx - 8, GameBase.screenHeight - height
                          + fontHeight * 5 - 3, 0);
        }
        screenGraphics.drawImage(dialogImage, cx + 3, GameBase.screenHeight, Graphics.RIGHT | Graphics.TOP);
        // These keys also set rotateRequested in onKeyPressed, so clearing it keeps the dismissing
        // press from rotating the first pair.
        if (pendingKey == Canvas.KEY_NUM5 || pendingKey == -5 || pendingKey == -7 ||
                pendingKey == -6) {
            rotateRequested = false;
            pendingKey = 0;
            gameState = 1;
        }
        screenGraphics.translate(-3, 18);
    }

    /**
     * Opens menu screen 5 only if no menu is already open, dropping any pending key so it is not
     * replayed into the menu.
     */
    public static void showMenu() {
        if (!MenuScreen.dirty) {
            pendingKey = 0;
            MenuScreen.setScreen(5);
            MenuScreen.dirty = true;
        }
    }

    /**
     * Maps keys either to flags for the next update or to pendingKey for the menu and dialogs.
     * Each negative key code shares a case with a numeric-pad key, e.g. -3 with KEY_NUM4 for
     * moving left.
     */
    public final void onKeyPressed(int key) {
        // Plays sound 5 only on the first drop press of a pair, since fastDrop stays set until
        // spawnPiece clears it.
        if (menuScreen != null && !MenuScreen.dirty &&
                (key == -2 || key == Canvas.KEY_NUM8) &&
                gameState == 1 && !fastDrop) {
            GameBase.playSound(5);
        }
        if (menuScreen != null && !MenuScreen.dirty && gameState == 1 &&
                (key == -7 || key == -8 || key == -23) && gameState != 2) {
            showMenu();
            return;
        } else {
            // With the menu open, two key pairs are folded into -7 and -6, so the menu sees one
            // code per action.
            if (MenuScreen.dirty) {
                if (key == Canvas.KEY_NUM3 || key == -7) {
                    pendingKey = -7;
                    return;
                }
                if (key == Canvas.KEY_NUM1 || key == -6) {
                    pendingKey = -6;
                    return;
                }
            }
            if (key == -8) {
                pendingKey = -7;
                return;
            }
            switch (key) {
                default:
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    moveLeftRequested = true;
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    moveRightRequested = true;
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    fastDrop = true;
                    break;
                case -5:
                case -6:
                case Canvas.KEY_NUM5:
                    rotateRequested = true;
                    break;
            }
            // The raw key is kept even after a flag is set, for the menu and dialogs.
            pendingKey = key;
            return;
        }
    }

    /**
     * fastDrop is not cleared here, so a drop lasts until the next pair spawns.
     */
    public final void onKeyReleased() {
        pendingKey = 0;
        moveLeftRequested = false;
        moveRightRequested = false;
        rotateRequested = false;
    }

    /**
     * Runs collapseGroup from every cell, clearing each line of three or more found anywhere on
     * the board, then counts the pass toward the chain.
     */
    private void resolveMatches() {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                collapseGroup(x, y, 0);
            }
        }
        chainCount++;
    }

    // detaches a floating run of cells from a column into a falling chunk
    private static void compactColumn(int col) {
        // Scans the column from top to bottom. Empty cells are skipped, a run resting on the
        // bottom row ends the scan, and each run with an empty cell beneath becomes a chunk. E.g.
        // with 10 rows and 12-pixel cells, filled rows 3-4 and 7-9 make rows 3-4 a chunk with
        // lower edge 60 and height 24; the scan then stops at the run touching the floor.
        int y = 0;

        while (true) {
            if (board[col][y] == -1) {
                y++;
                if (y < rows) {
                    continue;
                }
            }
            // Reached only when the column is empty down to the bottom.
            if (y == rows) {
                return;
            }
            int start = y;
            int k = 0;
            int height = 0;
            while (board[col][y] != -1) {
                chunkCells[chunkCount][k++] = board[col][y];
                height += cellWidth;
                y++;
                if (y >= rows) {
                    break;
                }
            }
            // This run touches the bottom row, so it cannot fall and the scan ends.
            if (y == rows) {
                return;
            }
            int end = y;
            int y1 = start;
            // Clears the board cells; chunkCells keeps their colors until the chunk lands.
            do {
                board[col][y1++] = -1;
            } while (y1 < end);

            // Switches update into the chunk phase.
            leftState = 3;
            chunkColumn[chunkCount] = col;
            chunkLastRow[chunkCount] = end - 1;
            chunkBottom[chunkCount] = end * cellWidth;
            chunkHeight[chunkCount] = height;
            chunkActive[chunkCount] = 1;
            chunkImages[chunkCount] = null;
            chunkImages[chunkCount] = Image.createImage(cellWidth, height);
            chunkGraphics[chunkCount] = chunkImages[chunkCount].getGraphics();
            // Copies the run's pixels out of the buffer into the chunk image before the buffer
            // area is blacked out below.
            chunkGraphics[chunkCount].drawImage(backgroundImage, -(col * cellWidth + hudOffsetX), -(end
                              * cellWidth - height), 0);
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(col * cellWidth, start * cellWidth, cellWidth, height);
            // Continues scanning from the empty cell below the run.
            chunkCount++;
        }
    }

    // removes runs of three or more equal cells horizontally, vertically and diagonally
    private void collapseGroup(int col, int row, int mask) {
        // Mask bits mark directions already handled: 1 horizontal, 2 vertical, 4 down-left to
        // up-right, 8 up-left to down-right. For each other direction, the run of equal color
        // through the cell is found. When it spans three or more cells, each member is first
        // checked for crossing runs with that direction masked, then cleared and recorded in the
        // removed arrays.
        byte piece = board[col][row];
        if (piece == -1) {
            return;
        }
        // Each scan steps past the run, or one cell beyond the edge, then steps back. E.g. equal
        // colors at columns 1 to 3, scanned from column 2, give minX 1 and maxX 3, and 3 - 1 = 2 >
        // 1 clears all three.
        if ((mask & 1) == 0) {
            int tmpX = col;
            int tmpY = row;
            do {
                if (tmpX == 0) {
                    tmpX--;
                    break;
                }
                tmpX--;
            } while (board[tmpX][tmpY] == piece);

            tmpX++;
            int minX = tmpX;
            tmpX = col;
            do {
                if (tmpX == columns - 1) {
                    tmpX++;
                    break;
                }
                tmpX++;
            } while (board[tmpX][tmpY] == piece);
            tmpX--;
            int maxX = tmpX;
            if (tmpX - minX > 1) {
                for (int a = minX; a <= maxX; a++) {
                    // Recursing before the clear lets crossing runs still see this cell's color.
                    collapseGroup(a, row, mask | 1);
                    // A crossing run may have cleared and counted this cell already.
                    if (board[a][row] != -1) {
                        board[a][row] = -1;
                        removedX[removedCount] = a * cellWidth;
                        removedY[removedCount] = row * cellWidth;
                        removedColor[removedCount] = piece;
                        removedCount++;
                    }
                    flashTimer = 16;
                }
            }
        }
        if ((mask & 2) == 0) {
            int tmpX = col;
            int tmpY = row;
            do {
                if (tmpY == 0) {
                    tmpY--;
                    break;
                }
                tmpY--;
            } while (board[tmpX][tmpY] == piece);
            tmpY++;
            int minY = tmpY;
            tmpY = row;
            do {
                if (tmpY == rows - 1) {
                    tmpY++;
                    break;
                }
                tmpY++;
            } while (board[tmpX][tmpY] == piece);
            tmpY--;
            int maxY = tmpY;
            if (tmpY - minY > 1) {
                for (int b = minY; b <= maxY; b++) {
                    collapseGroup(col, b, mask | 2);
                    if (board[col][b] != -1) {
                        board[col][b] = -1;
                        removedX[removedCount] = col * cellWidth;
                        removedY[removedCount] = b * cellWidth;
                        removedColor[removedCount] = piece;
                        removedCount++;
                    }
                }
                flashTimer = 16;
            }
        }
        // Moving left, this scan goes one row down; moving right, one row up. minY is the row at
        // minX and decreases with each step of the clearing loop.
        if ((mask & 4) == 0) {
            int tmpX = col;
            int tmpY = row;
            do {
                if (tmpY == rows - 1 || tmpX == 0) {
                    tmpY++;
                    tmpX--;
                    break;
                }
                tmpX--;
            } while (board[tmpX][++tmpY] == piece);
            tmpY--;
            tmpX++;
            int minX = tmpX;
            int minY = tmpY;
            tmpX = col;
            tmpY = row;
            do {
                if (tmpY == 0 || tmpX == columns - 1) {
                    tmpX++;
                    break;
                }
                tmpX++;
            } while (board[tmpX][--tmpY] == piece);
            tmpX--;
            int maxX = tmpX;
            if (tmpX - minX > 1) {
                bufferGraphics.setColor(0);
                flashTimer = 16;
                for (int x3 = minX; x3 <= maxX; x3++) {
                    collapseGroup(x3, minY, mask | 4);
                    if (board[x3][minY] != -1) {
                        board[x3][minY] = -1;
                        removedX[removedCount] = x3 * cellWidth;
                        removedY[removedCount] = minY * cellWidth;
                        removedColor[removedCount] = piece;
                        removedCount++;
                    }
                    minY--;
                }
            }
        }
        // Here moving left goes one row up and moving right one row down, so minY increases along
        // the clear.
        if ((mask & 8) == 0) {
            int tmpX = col;
            int tmpY = row;
            do {
                if (tmpY == 0 || tmpX == 0) {
                    tmpY--;
                    tmpX--;
                    break;
                }
                tmpX--;
            } while (board[tmpX][--tmpY] == piece);
            tmpY++;
            tmpX++;
            int minX = tmpX;
            int minY = tmpY;
            tmpY = row;
            tmpX = col;
            do {
                if (tmpY == rows - 1 || tmpX == columns - 1) {
                    tmpX++;
                    break;
                }
                tmpX++;
            } while (board[tmpX][++tmpY] == piece);
            tmpX--;
            int maxX = tmpX;
            if (tmpX - minX > 1) {
                bufferGraphics.setColor(0);
                flashTimer = 16;
                for (int x3 = minX; x3 <= maxX; x3++) {
                    collapseGroup(x3, minY, mask | 8);
                    if (board[x3][minY] != -1) {
                        board[x3][minY] = -1;
                        removedX[removedCount] = x3 * cellWidth;
                        removedY[removedCount] = minY * cellWidth;
                        removedColor[removedCount] = piece;
                        removedCount++;
                    }
                    minY++;
                }
            }
        }
    }

    /**
     * Inserts score into the table, which is sorted high to low. Equal to the last entry still
     * qualifies. scoreRank is set to highScoreCount when nothing is inserted, which the game-over
     * screen uses to choose its message. E.g. [50,40,30,20,10] with 35 gives [50,40,35,30,20] and
     * scoreRank 2.
     */
    private static void recordScore() {
        scoreRank = highScoreCount;
        if (score < highScores[highScoreCount - 1]) {
            return;
        }
        scoreRank = highScoreCount - 1;
        // Shifts entries down one place while the score beats the entry above, so a tie goes below
        // the equal entry: [50,40,30,20,10] with 30 gives [50,40,30,30,20] and rank 3. A score
        // above every entry reaches rank 0.
        do {
            highScores[scoreRank] = highScores[scoreRank - 1];
        } while (score > highScores[scoreRank] && --scoreRank > 0);
        highScores[scoreRank] = score;
        // Stores the new table immediately.
        saveState(false);
    }

    /**
     * The record holds 1 sound byte, five ints of scores, one int, then the four hint flags: 29
     * bytes in record 1. With load true the record is read into memory. If the store is
     * empty, defaults are written first. Any storage exception is swallowed and the in-memory
     * values are kept.
     */
    public static void saveState(boolean load) {
        System.gc();
        try {
            // Opens or creates the store named STACK; only record 1 is used.
            RecordStore rs = RecordStore.openRecordStore("STACK", true);
            int recordsCount = rs.getNumRecords();
            if (load) {
                if (recordsCount == 0) {
                    rs.closeRecordStore();
                    // On a first launch, defaults are written and kept in memory instead of
                    // reading anything.
                    saveState(false);
                    return;
                }
                byte[] buffer = rs.getRecord(1);
                DataInputStream is = new DataInputStream(
                        new ByteArrayInputStream(buffer));
                GameBase.soundOn = is.readBoolean();
                highScores[0] = is.readInt();
                highScores[1] = is.readInt();
                highScores[2] = is.readInt();
                highScores[3] = is.readInt();
                highScores[4] = is.readInt();
                persistedValue = is.readInt();
                // Fills the four hint flags from the last bytes of the record.
                is.read(hintFlags);
            } else {
                // With no record yet, sound is turned off and scores are zeroed before the first
                // write; hintFlags keep their in-memory values.
                if (recordsCount == 0) {
                    GameBase.soundOn = false;
                    highScores[0] = highScores[1] = highScores[2] = highScores[3] = highScores[4] = 0;
                    persistedValue = 0;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(baos);
                os.writeBoolean(GameBase.soundOn);
                os.writeInt(highScores[0]);
                os.writeInt(highScores[1]);
                os.writeInt(highScores[2]);
                os.writeInt(highScores[3]);
                os.writeInt(highScores[4]);
                os.writeInt(persistedValue);
                os.write(hintFlags);
                byte b[] = baos.toByteArray();
                // addRecord creates record 1 in an empty store; later saves overwrite it.
                if (recordsCount == 0) {
                    rs.addRecord(b, 0, b.length);
                } else {
                    rs.setRecord(1, b, 0, b.length);
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {}
    }
}
