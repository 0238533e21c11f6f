/*
 * Runs a falling-pair colour-matching game on a MIDP Canvas, with nearly all state in static
 * fields shared by the game thread and the paint and key callbacks. The constructor makes the
 * canvas current and starts run. run loads help text and saved scores, shows the title, builds the
 * block images and a screen-sized back buffer, resets the game and then repaints about every 100
 * ms. The first two paint calls set full-screen mode and then call initLayout; later calls draw
 * the menu, title, game or game-over effect, and in game mode paint calls updateGame, so play
 * advances one step per painted frame. Key callbacks set movement flags, pressedKey and menu
 * state, which updateGame and the run loop then consume.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BrickCanvas extends Canvas
	implements Runnable {

	Stack midlet;
	MenuScreen menu = new MenuScreen();
	static final int MODE_TITLE = 0;
	static final int MODE_GAME = 1;
	/**
	 * Holds MODE_TITLE, MODE_GAME or 2 for the game-over effect; paint switches on it and
	 * keyPressed ignores keys in MODE_TITLE. It starts at -1, so paint draws nothing until run
	 * sets a mode.
	 */
	static int screenMode = -1;
	/**
	 * Pixel position and colour of each cell removed by collectMatches, in the order found;
	 * updateGame blinks these cells and centres particles and the score popup on entry clearCount
	 * >> 1.
	 */
	static int[] clearX = new int[20];
	static int[] clearY = new int[20];
	static int[] clearColor = new int[20];
	static int clearCount = 0;
	/**
	 * Frames left in the clear blink. collectMatches sets it to 16, and while it is above zero
	 * updateGame runs only the blink.
	 */
	static int clearTimer = 0;
	/**
	 * Number of falling runs set up by dropColumnRun; fallY holds each run's bottom edge in
	 * pixels, fallCol its column and fallBottomRow its last board row before it fell.
	 */
	static int fallCount;
	static int[] fallY;
	static int[] fallCol;
	static int[] fallBottomRow;
	static Random random = new Random(System.currentTimeMillis());

	/**
	 * Repaints every board cell into the back buffer, black for -1 and the block image of the
	 * stored colour otherwise. Coordinates are board-relative because run translates backGraphics
	 * by leftSideWidth, and backGraphics only exists once run has built it.
	 */
	public static void drawBoard() {
		int b_x, b_y;
		byte b;

		backGraphics.setColor(0);
		for (b_x = 0; b_x < cols; b_x++) {
			for (b_y = 0; b_y < rows; b_y++) {
				b = BrickCanvas.board[b_x][b_y];
				if (b == -1) {
					backGraphics.fillRect(b_x * cellSize, b_y * cellSize,
							cellSize, cellSize);
				}
				else {
					backGraphics.drawImage(BrickCanvas.blockImages[b], b_x
							* cellSize, b_y * cellSize, 0);
				}
			}
		}
	}

	/**
	 * Finds soft-key codes, settles the screen size and derives the grid from it. Codes -50 to 49
	 * are tried in turn and matched by the text of getKeyName, and codes that throw are skipped.
	 * The layout tier then comes from the size: for 176 x 208 the wide tier gives cellSize 12,
	 * cols 8 and rows (208 - 10) / 12 = 16.
	 */
	public void initLayout() {
        for (int k = -50; k < 50; k++) {
        	try {
				String key = getKeyName(k).toUpperCase();
				if (key != null) {
					if (key.indexOf("SOFT1") >= 0 || (key.indexOf("LEFT") >= 0 && key.indexOf("SOFT") >= 0)) {
						leftSoftKey = k;
						System.out.println("LeftSoft:" + k);
					}
					if (key.indexOf("SOFT2") >= 0 || (key.indexOf("RIGHT") >= 0 && key.indexOf("SOFT") >= 0))
					{
						rightSoftKey = k;
						System.out.println("RightSoft:" + k);
					}
					if (key.indexOf("CLEAR") >= 0)
					{
						clearKey = k;
						System.out.println("Clear:" + k);
					}
					if (key.indexOf("SOFT3") >= 0)
					{
						soft3Key = k;
						System.out.println("SOFT3" + k);
					}
				}
        	} catch (Exception e) {
	    	}
		}

		String plat = System.getProperty("microedition.platform");
		String prof = System.getProperty("microedition.profiles");
		String conf = System.getProperty("microedition.configuration");
		System.out.println(plat);
		System.out.println(prof);
		System.out.println(conf);
		System.out.println("W:" + screenWidth + " H:" + screenHeight);
		// If paint got no size from getWidth, the clip of the first Graphics passed to paint is
		// taken as the screen size.
		if (screenWidth == 0) {
			screenWidth = graphics.getClipWidth();
			screenHeight = graphics.getClipHeight();
		}
		System.out.println("WC:" + screenWidth + " HC:" + screenHeight);
		// Probe vendor classes to adjust soft keys and screen size
		try {
			// Each probe applies its settings only when the named class loads; a missing class
			// throws and is ignored, and when several classes exist the later probes override the
			// earlier ones.
			Class.forName("com.siemens.mp.media.Player");
			leftSoftKey = -1;
			rightSoftKey = -4;
			soft3Key = -25;
		} catch (Exception e) {
		}
		try {
			Class.forName("com.nokia.mid.ui.FullCanvas");
			if (screenWidth == 176 && screenHeight == 144) {
				screenHeight = 208;
			}
			leftSoftKey = -6;
			rightSoftKey = -7;
		} catch (Exception e) {
		}
		try {
			Class.forName("com.motorola.lwt.Button");
			if (screenWidth == 120) {
				screenHeight = 160;
			}
		} catch (Exception e) {
		}
		try {
			Class.forName("com.samsung.util.AudioClip");

			// Heights are rounded up to 128 or 160, and a 176-wide screen of 160 or more is taken
			// as 220 high.
			if (screenHeight <= 128) {
				screenHeight = 128;
			} else if (screenHeight < 160) {
				screenHeight = 160;
			} else if (screenWidth == 176) {
				screenHeight = 220;
			}
		} catch (Exception e) {
		}
		try {
			Class.forName("com.motorola.graphics.j3d.Vector3D");
		} catch (Exception e) {
		}
		// The smallest tier keeps only three high-score slots and sets rankIndex to that count.
		// Example: 96 x 80 gives cellSize 8, cols 6 and rows 10.
		if (screenWidth < 100 || screenHeight < 80) {
			wideLayout = false;
			cellSize = 8;
			cellPitch = 8;
			cols = 6;
			rows = screenHeight / 8;
			highScoreCount = 3;
			rankIndex = highScoreCount;
			rowOffset = 1;
		} else if (screenWidth < 128) {
			wideLayout = false;
			cellSize = 10;
			cellPitch = 10;
			cols = 6;
			rows = screenHeight / 10;
			highScoreCount = 5;
			rowOffset = 0;
		} else {
			wideLayout = true;
			cellSize = 12;
			cellPitch = 12;
			cols = 6;
			if (screenWidth > 160) {
				cols = 8;
			}
			// Ten pixels are held back for the bottom border, and rows is capped at 17.
			rows = (screenHeight - 10) / 12;
			if (rows > 17) {
				rows = 17;
			}
			highScoreCount = 5;
			rowOffset = 10;
		}
		// Centres highScoreCount lines of 14 px; with height 208 and five scores topPad is (208 -
		// 70) / 2 = 69.
		topPad = (screenHeight - 14 * highScoreCount) / 2;

		// The rotation tables are in cells; their pixel copies used by updateGame are rebuilt here
		// because cellSize may be 8 or 10 rather than the 12 the initial values assume.
		for (int i1 = 0; i1 < 4; i1++) {
			unitDx[i1] = rotDx[i1] * cellSize;
			unitDy[i1] = rotDy[i1] * cellSize;
			unitDx2[i1] = rotDx2[i1] * cellSize;
			unitDy2[i1] = rotDy2[i1] * cellSize;
		}

		// Empty cells hold -1, but the new array holds zeros until resetGame clears it. Each
		// per-run array is indexed by run number, and fallCells keeps up to rows colours per run.
		board = new byte[cols][rows];
		fallImages = new Image[cols * rows / 2];
		fallY = new int[cols * rows / 2];
		fallCol = new int[cols * rows / 2];
		fallBottomRow = new int[cols * rows / 2];
		fallCells = new byte[cols * rows / 2][rows];
		fallActive = new int[cols * rows / 2];
		fallGraphics = new Graphics[cols * rows / 2];
		fallHeight = new int[cols * rows / 2];

		boardOffsetX = 10;
		boardShiftY = 10;
		visibleRows = 6;
		orig_height = screenHeight;
		// Menu metrics come from the small proportional font: panelHeight fits visibleRows lines
		// and topMargin centres that panel, with tighter values below 80 px of height.
		MenuScreen.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = MenuScreen.font.getHeight();
		panelHeight = MenuScreen.font.getHeight() * visibleRows;
		topMargin = (screenHeight - panelHeight) / 2;
		boardBottom = screenWidth - 8;
		lineHeight = MenuScreen.font.getHeight();
		leftMargin = 8;
		boardRight = screenWidth - leftMargin * 2;
		if (screenHeight < 80) {
			boardOffsetX = 5;
			boardShiftY = 0;
			visibleRows = 5;
			topMargin = 2;
			panelHeight = MenuScreen.font.getHeight() * visibleRows;
		}

	}

	/**
	 * Makes this canvas the current display and starts the game thread; the layout itself waits
	 * for the first two paint calls.
	 */
	public BrickCanvas() {
		Display.getDisplay(Stack.instance).setCurrent(this);
		repaint();
		new Thread(this).start();
	}

	/**
	 * Returns 0 to i - 1: the remainder of nextInt lies between -(i - 1) and i - 1, and abs folds
	 * the negative half, so for i = 5 both -3 and 3 give 3.
	 */
	final static int randomIndex(int i) {
		return Math.abs(random.nextInt() % i);
	}

	/**
	 * Treats every cell outside the grid as blocked, so walls and floor stop halves and runs the
	 * same way filled cells do.
	 */
	static boolean isBlocked(int x, int y) {
		if (x < 0 || x >= cols || y < 0 || y >= rows) {
			return true;
		} else if (board[x][y] != -1) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Runs on the thread started by the constructor. The title shows for up to 4.2 s while paint
	 * performs the layout steps, and the image loading below needs cellSize and cols from
	 * initLayout.
	 */
	public final void run() {
		try {

			// Forty particles: paint draws the first 25 at 1 px, the next 10 at 2 px and the last
			// 5 at 3 px.
			particleCount = 5 * 8;
			particleX = new int[particleCount];
			particleY = new int[particleCount];
			particleVX = new int[particleCount];
			particleVY = new int[particleCount];
			particleLife = new int[particleCount];
			loadHelp();

			initAssets();
			// Needs a help resource with at least 37 lines, the 37th non-empty, since empty lines
			// are stored as null.
			helpLines[36] = helpLines[36].concat(Stack.instance.getAppProperty("MIDlet-Version"));
			// Reads saved settings and scores; with no saved record this writes the defaults
			// instead.
			persistScores(true);

			try {
				backgroundImage = Image.createImage("/title.png");
				screenMode = MODE_TITLE;

				long l = System.currentTimeMillis();
				setMode(3);
				do {
					repaint();
					serviceRepaints();
					Thread.sleep(100L);

				} while (System.currentTimeMillis() - l < 4200L
						&& screenMode == MODE_TITLE);
			} catch (Exception e) {
			}
			// After the title, menu screen 0 is shown; paint draws the menu instead of the game
			// while MenuScreen.dirty is set.
			MenuScreen.setScreen(0);
			MenuScreen.dirty = true;

			try {
				digitImage = Image.createImage("/digit6.png");
				gameOverImage = Image.createImage("/gameover.png");

				if (screenWidth < 100 || screenHeight < 80) {
					backgroundImage = null;
					// Each brick strip holds six cells side by side; drawing the strip at -(j *
					// cellSize) into a cellSize square copies cell j. Images 6 and 7 are masks
					// used only by the game-over sweep.
					backgroundImage = Image.createImage("/bricks8.png");
					for (int j = 0; j < 6; j++) {
						blockImages[j] = Image.createImage(cellSize, cellSize);
						blockImages[j].getGraphics().drawImage(
								backgroundImage, -(j * cellSize), 0, 0);
					}
					blockImages[6] = Image.createImage("/mask8_1.png");
					blockImages[7] = Image.createImage("/mask8_2.png");
				} else if (screenWidth < 128) {
					backgroundImage = null;
					backgroundImage = Image.createImage("/bricks10.png");
					for (int j = 0; j < 6; j++) {
						blockImages[j] = Image.createImage(cellSize, cellSize);
						blockImages[j].getGraphics().drawImage(
								backgroundImage, -(j * cellSize), 0, 0);
					}
					blockImages[6] = Image.createImage("/mask10_1.png");
					blockImages[7] = Image.createImage("/mask10_2.png");
				} else {
					backgroundImage = null;
					backgroundImage = Image.createImage("/bricks12.png");
					for (int j = 0; j < 6; j++) {
						blockImages[j] = Image.createImage(cellSize, cellSize);
						blockImages[j].getGraphics().drawImage(
								backgroundImage, -(j * cellSize), 0, 0);
					}
					blockImages[6] = Image.createImage("/mask12_1.png");
					blockImages[7] = Image.createImage("/mask12_2.png");
				}
				// The strip is released before the screen-sized back buffer is made, so the two
				// images are not held at once.
				backgroundImage = null;
				System.gc();
				backgroundImage = Image.createImage(screenWidth, screenHeight);
				backGraphics = backgroundImage.getGraphics();
				backGraphics.setClip(0, 0, screenWidth, screenHeight);
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, screenWidth, screenHeight);


				Image image5;

				if (screenHeight < 81) {
					image5 = Image.createImage("/l80.png");
				} else {
					image5 = Image.createImage("/l220.png");
				}

				// boardY is the bottom of the play area plus rowOffset; the side and bottom frame
				// images are placed with their bottom edges on it.
				int boardY = rows * cellPitch + rowOffset;
				backGraphics.drawImage(image5, 0, boardY - image5.getHeight(), 0);
				leftSideWidth = image5.getWidth();

				image5 = Image.createImage("/bottom96.png");
				// From here on rowOffset holds the bottom frame height.
				rowOffset = image5.getHeight();
				backGraphics.setClip(leftSideWidth, boardY - image5.getHeight(),
						cols * cellSize, image5.getHeight());
				backGraphics.drawImage(image5, leftSideWidth, boardY
						- image5.getHeight(), 0);
				if (screenHeight < 81) {
					backGraphics.setColor(194, 222, 249);
					backGraphics.fillRect(leftSideWidth, screenHeight - 1, cols
							* cellSize, 1);
				}

				if (screenHeight < 81) {
					image5 = Image.createImage("/r80.png");
				} else {
					image5 = Image.createImage("/r220.png");
				}

				backGraphics.setClip(0, 0, screenWidth, boardY);
				backGraphics.drawImage(image5, leftSideWidth + cols * cellSize,
						boardY - image5.getHeight(), 0);
				int y = (screenHeight - 80) / 2;
				if (screenHeight < 80) {
					y = 0;
				}

				image5 = Image.createImage("/score.png");
				// The stat panel sits right of the right frame, taken as the same width as the
				// left one; with cols 8, cellSize 12 and a 10 px side image, statPanelX is 116 and
				// on a 176 px screen its centre is 116 + 30 = 146.
				statPanelX = leftSideWidth * 2 + cols * cellSize;
				statPanelCenterX = statPanelX + (screenWidth - statPanelX) / 2;
				backGraphics.drawImage(image5, statPanelCenterX, y, Graphics.TOP
						| Graphics.HCENTER);
				statPanelShift = y + image5.getHeight() + 2;

				if (screenHeight > 70) {
					image5 = Image.createImage("/speed.png");
					backGraphics.drawImage(image5, statPanelCenterX, statPanelShift
							+ 12, Graphics.TOP | Graphics.HCENTER);
					levelPanelShift = statPanelShift + 12 + image5.getHeight();

					image5 = Image.createImage("/next.png");
					backGraphics.drawImage(image5, statPanelCenterX, levelPanelShift
							+ 12, Graphics.TOP | Graphics.HCENTER);
					nextPieceY = levelPanelShift + 12 + image5.getHeight() + 1;
				} else {

					image5 = Image.createImage("/speed.png");
					// Short screens get no speed label, and levelPanelShift is put below the
					// screen so the speed digit drawn by drawScore lands off-screen.
					levelPanelShift = screenHeight + 10;
					image5 = Image.createImage("/next.png");
					backGraphics.drawImage(image5, statPanelCenterX, statPanelShift
							+ 20, Graphics.TOP | Graphics.HCENTER);
					nextPieceY = statPanelShift + 20 + image5.getHeight() + 2;
				}

				// From here back-buffer coordinates are board-relative, which is why spawnPieces
				// subtracts leftSideWidth to draw the next-pair preview in the stat panel.
				backGraphics.translate(leftSideWidth, 0);

			} catch (Exception e) {
				e.printStackTrace();
			}

			active = false;
			resetGame();

			// Paces frames to about 100 ms: the loop sleeps for what is left of the period, or 15
			// ms if the frame ran longer. Game steps happen inside paint, so this rate sets the
			// game speed.
			while (!active) {
				long l1 = System.currentTimeMillis();
				int j1 = 100;

				// While a menu is shown, a held key is passed to MenuScreen.handleKey on every
				// frame until keyReleased sets pressedKey to 0.
				if (MenuScreen.dirty) {
					canvasNeedsRepaint = true;

					if (pressedKey != 0) {
						MenuScreen.handleKey(pressedKey);
					}
				}

				repaint();
				serviceRepaints();
				System.gc();

				long l2 = System.currentTimeMillis() - l1;
				try {
					if (l2 < j1) {
						Thread.sleep(j1 - l2);
					} else {
						Thread.sleep(15L);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		midlet.notifyDestroyed();
	}

	/**
	 * Redraws the score and speed digits in the back buffer from the 6 x 9 digit strip, blacking
	 * out the old digits first.
	 */
	static void drawScore() {
		canvasNeedsRepaint = true;
		StringBuffer buffer = new StringBuffer(5);
		buffer.append(score);
		backGraphics.translate(-boardOffsetX, 0);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(0);
		backGraphics.fillRect(statPanelX, statPanelShift, screenWidth, 9);
		// This centres the glyphs. A score of 120 gives 3 glyphs starting at statPanelCenterX - 9.
		int x = statPanelCenterX - (buffer.length() * 6 >> 1);
		for (int i = 0; i < buffer.length(); i++) {
			// Digit strip glyphs are 6x9; the first slot is skipped
			int digit = buffer.charAt(i) - '0' + 1;
			// Drawing the strip at x - digit * 6 under a 6 px clip shows only glyph slot digit;
			// for '1' the strip starts 12 px left of x.
			backGraphics.setClip(x, statPanelShift, 6, 9);
			backGraphics.drawImage(digitImage, x - digit * 6, statPanelShift,
					Graphics.TOP | Graphics.LEFT);
			x += 6;
		}
		// The +1 matches the skipped first slot, so level 1 shows the glyph for 1.
		int speedDigit = level + 1;
		backGraphics.setClip(statPanelCenterX - 3, levelPanelShift, 6, 9);
		backGraphics.fillRect(statPanelCenterX - 3, levelPanelShift, 6, 9);
		backGraphics.drawImage(digitImage, statPanelCenterX - 3 - speedDigit * 6,
				levelPanelShift, 0);
		backGraphics.translate(boardOffsetX, 0);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Starts a new game at level 1 with an empty board and two distinct preview colours from 0 to
	 * 4, which spawnPieces moves into play before it draws fresh ones. Needs the back buffer and
	 * block images from run.
	 */
	static void resetGame() {
		canvasNeedsRepaint = true;
		fallCount = 0;
		screenMode = MODE_GAME;
		level = 1;
		gameOverTimer = 0;
		cellsCleared = 0;
		score = 0;
		drawScore();
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				board[x][y] = -1;
			}
		}
		nextColor = randomIndex(5);
		do {
			nextColor2 = randomIndex(5);
		} while (nextColor2 == nextColor);
		spawnPieces();
		drawBoard();
	}

	static int score;
	static int level;
	static int cellsCleared;
	static int comboCount;
	static Image backgroundImage;
	static Image bannerImage;
	static Image iconImage;
	static Image logoImage;
	static Image[] blockImages = new Image[8];
	static boolean active;
	static Graphics backGraphics;
	static int nextColor;
	static int nextColor2;

	static void setMode(int mode) {

	}

	static int nextPieceY;
	static int statPanelCenterX;
	static int statPanelX;

	static Graphics screenGraphics;
	/**
	 * 1 while the first half falls, 0 once it has landed, 3 while the runs from dropColumnRun
	 * fall.
	 */
	static int phase;
	static int pieceCol;
	static int pieceX;
	static int pieceY;
	/**
	 * Falling positions are 8.8 fixed point in pieceYFine and piece2YFine; pieceY is the pixel
	 * value and pieceRow its cell row.
	 */
	static int pieceYFine;
	static int pieceRow;
	static int pieceColor;
	static int piece2Col;
	static int piece2Row;
	static int piece2X;
	static int piece2Y;
	static int piece2YFine;
	/**
	 * 1 while the second half falls, 0 once it has landed.
	 */
	static int piece2Active;
	static int piece2Color;
	/**
	 * Indexed [column][row] with row 0 at the top; -1 is empty and 0 to 5 are colours.
	 */
	static byte[][] board;
	/**
	 * Height in pixels of each falling run, a multiple of cellSize.
	 */
	static int[] fallHeight;

	/**
	 * Moves the first half down by dropSpeed / 256 px, so at dropSpeed 512 it moves 2 px per
	 * frame. When the cell under its row is blocked it snaps to that row, is drawn into the back
	 * buffer and written to board, and phase becomes 0. It is drawn on screen on each call that
	 * passes the phase check, the landing call included.
	 */
	static void dropPiece() {
		if (phase != 1) {
			return;
		}
		pieceYFine += dropSpeed;
		pieceY = pieceYFine >> 8;
		pieceRow = pieceY / cellSize;

		if (isBlocked(pieceCol, pieceRow + 1)) {
			phase = 0;
			pieceY = pieceRow * cellSize;
			pieceYFine = pieceY << 8;
			backGraphics.drawImage(blockImages[pieceColor], pieceX, pieceY, 0);
			board[pieceCol][pieceRow] = (byte) pieceColor;
			setMode(0);
		}
		screenGraphics.drawImage(blockImages[pieceColor], pieceX, pieceY, 0);
	}

	/**
	 * Same steps as dropPiece for the second half, guarded by piece2Active.
	 */
	static void dropPiece2() {
		if (piece2Active == 1) {
			piece2YFine += dropSpeed;
			piece2Y = piece2YFine >> 8;
			piece2Row = piece2Y / cellSize;
			if (isBlocked(piece2Col, piece2Row + 1)) {
				piece2Active = 0;
				piece2Y = piece2Row * cellSize;
				piece2YFine = piece2Y << 8;
				backGraphics.drawImage(blockImages[piece2Color], piece2X,
						piece2Y, 0);
				board[piece2Col][piece2Row] = (byte) piece2Color;
				setMode(0);
			}
			screenGraphics.drawImage(blockImages[piece2Color], piece2X, piece2Y, 0);
		}
	}

	static final int MARGIN = 4;
	static int boardOffsetX;
	static int boardShiftY;

	static int orig_height;
	static int topMargin;
	static int panelHeight;
	static int boardBottom;
	static int leftMargin;
	static int boardRight;
	static int fontHeight;
	static int lineHeight;

	/**
	 * Starts the next pair after redrawing the board. The first half's column is 0 to 4 and the
	 * second sits to its right, so pairs spawn only in the six leftmost columns. comboCount
	 * restarts here, so the first scan after landing counts as combo 1. If either spawn column is
	 * filled at row 1, the game-over effect starts with gameOverTimer 18.
	 */
	static void spawnPieces() {
		drawBoard();
		downKeyPressed = false;
		rotateIndex = 0;
		comboCount = 0;
		phase = 1;
		piece2Active = 1;

		pieceColor = nextColor;
		piece2Color = nextColor2;
		nextColor = randomIndex(5);
		do {
			nextColor2 = randomIndex(5);
		} while (nextColor2 == nextColor);
		backGraphics.drawImage(blockImages[nextColor], statPanelCenterX
				- cellSize - leftSideWidth, nextPieceY, 0);
		backGraphics.drawImage(blockImages[nextColor2], statPanelCenterX
				- leftSideWidth, nextPieceY, 0);
		canvasNeedsRepaint = true;
		pieceCol = randomIndex(5);
		piece2Col = pieceCol + 1;

		if (board[pieceCol][1] != -1 || board[piece2Col][1] != -1) {
			gameOverTimer = 18;
			screenMode = 2;
		}

		pieceX = pieceCol * cellSize;
		piece2X = pieceX + cellSize;
		pieceRow = 0;
		piece2Row = 0;
		pieceYFine = 0;
		piece2YFine = 0;
	}

	/**
	 * Advances one frame of play and draws moving sprites on screenGraphics. A running clear blink
	 * takes the whole frame; otherwise falling runs move, a scan runs once both halves have
	 * landed, and then speed, sideways moves, drops and rotation follow in that order.
	 */
	void updateGame() {
		if (clearTimer > 0) {
			backGraphics.setColor(255, 255, 255);
			// On the last blink frame the colour is black, so the odd-frame fill below erases the
			// cleared cells for good. Particles start at the middle cleared cell in 8.8 fixed
			// point with an upward speed, and paint adds 64 per frame to pull them down.
			if (clearTimer == 1) {
				backGraphics.setColor(0);
				for (int j2 = 0; j2 < fallCount; j2++) {
					int height = fallHeight[j2];
					int top = fallY[j2] - height;
					int x = fallCol[j2] * cellSize;
					backGraphics.fillRect(x, top, cellSize, height);
				}

				for (int k2 = 0; k2 < particleCount; k2++) {
					particleX[k2] = clearX[clearCount >> 1] << 8;
					particleY[k2] = clearY[clearCount >> 1] << 8;
					particleVX[k2] = -768 + random.nextInt() % 1536;
					particleVY[k2] = -(512 + random.nextInt() % 512);
					particleLife[k2] = 192 + random.nextInt() % 64;
				}

				// The popup shows for more than three cells, for a combo beyond the first scan, or
				// on about one clear in sixteen at random. Example: three cells at level 1 read
				// "+6", the points before the combo factor.
				if (clearCount > 3 || comboCount > 1 || (random.nextInt() & 0xf) == 2) {
					popupX = clearX[clearCount >> 1];
					popupY = clearY[clearCount >> 1];
					popupDx = random.nextInt() % 3 + 1;
					popupDy = 2;
					popupTimer = 24;
					popupText = "+" + clearCount * (clearCount - 2) * (level + 1);
					if (comboCount != 1) {
						popupText = popupText + "x" + comboCount;
					}
					popupColor = palette[clearColor[0]];
				}
			}
			// Odd timer values draw the fill colour and even ones the block, so the cells flash
			// over 16 frames.
			int j1 = clearCount;
			do {
				j1--;
				if ((clearTimer & 1) == 1) {
					backGraphics.fillRect(clearX[j1], clearY[j1], cellSize,
							cellSize);
				} else {
					backGraphics.drawImage(blockImages[clearColor[j1]],
							clearX[j1], clearY[j1], 0);
				}
			} while (j1 > 0);

			clearTimer--;
			// Points are cells x (cells - 2) x (level + 1) x comboCount, so four cells at level 1
			// on the first scan give 4 x 2 x 2 x 1 = 16. The level rises by one every 50 cleared
			// cells, and then every column is checked for runs left floating over the gap.
			if (clearTimer == 0) {
				score += clearCount * (clearCount - 2) * (level + 1)
						* comboCount;
				cellsCleared += clearCount;
				setMode(1);
				awardBonus(60, 100 * clearCount);
				level = cellsCleared / 50 + 1;
				drawScore();
				clearCount = 0;

				for (int i3 = 0; i3 < cols; i3++) {
					dropColumnRun(i3);
				}
			}

			return;
		}
		// In phase 3 the falling runs advance 2 px per frame. When the cell under a run's bottom
		// edge is blocked, the run is drawn into the back buffer and its cells are written into
		// board downward from the run's top row.
		if (phase == 3) {
			// remaining counts runs still falling; at zero all runs have landed, phase returns to
			// 0 and the run images are released.
			int remaining = fallCount;
			for (int i = 0; i < fallCount; i++) {
				if (fallActive[i] != 0) {
					fallY[i]++;
					int height = fallHeight[i];
					int y = fallY[i] - height;
					int x = fallCol[i] * cellSize;
					if (!isBlocked(fallCol[i], fallY[i] / cellSize)) {
						fallY[i]++;
						y++;
					} else {
						y--;
						setMode(0);

						backGraphics.drawImage(fallImages[i], x, y, 0);
						fallActive[i] = 0;

						int row = y / cellSize;
						int col = x / cellSize;
						int left = fallHeight[i];
						int k = 0;
						do {
							board[col][row] = fallCells[i][k];
							row++;
							k++;
							left -= cellSize;
						} while (left > 0);
					}

					screenGraphics.drawImage(fallImages[i], x, y, 0);
				} else {
					remaining--;
				}

				if (remaining == 0) {
					fallCount = 0;

					phase = 0;

					for (int j = fallImages.length - 1; j >= 0; j--) {
						fallImages[j] = null;
						fallGraphics[j] = null;
					}

				}
			}
		}

		// Both halves must have landed. A scan that clears nothing leaves phase 0 and clearTimer 0
		// and spawns the next pair; a clear starts the blink instead, and its falling runs lead
		// back here for a scan with a higher comboCount.
		if (phase == 0 && piece2Active == 0) {
			scanMatches();
			if (phase == 0 && clearTimer == 0) {
				spawnPieces();
			}
		}

		// dropSpeed is in 1/256 px per frame: 256 at level 1 up to 1024 from level 6.
		switch (level) {
		default:
			dropSpeed = 1024;
			break;

		case 5:
			dropSpeed = 896;
			break;

		case 4:
			dropSpeed = 640;
			break;

		case 3:
			dropSpeed = 512;
			break;

		case 2:
			dropSpeed = 384;
			break;

		case 1:
			dropSpeed = 256;
			break;

		}

		// Scale the speed to the board height
		dropSpeed = dropSpeed * (rows * cellPitch) / 118;
		// Example: level 1 on a 10-row board of 8 px gives 256 * 80 / 118 = 173, times 6 is 1038,
		// about 4 px per frame. The down key triples it, and the cap is 1536, 6 px per frame.
		dropSpeed *= 6;

		if (downKeyPressed) {
			dropSpeed *= 3;
		}

		if (dropSpeed > 1536) {
			dropSpeed = 1536;
		}

		// A sideways step needs each falling half's target column free in its current row and the
		// row below, since a half between rows overlaps both. Both halves move together or not at
		// all, and the flag is cleared so one press gives one step.
		if (leftKeyPressed) {

			boolean flag = false;
			boolean flag2 = false;
			if (phase == 1) {
				flag = isBlocked(pieceCol - 1, pieceRow)
						|| isBlocked(pieceCol - 1, pieceRow + 1);
			}
			if (piece2Active == 1) {
				flag2 = isBlocked(piece2Col - 1, piece2Row)
						|| isBlocked(piece2Col - 1, piece2Row + 1);
			}
			if (!flag && !flag2) {
				if (phase == 1) {
					pieceX -= cellSize;
					pieceCol--;
				}
				if (piece2Active == 1) {
					piece2X -= cellSize;
					piece2Col--;
				}
			}
			leftKeyPressed = false;
		}

		if (rightKeyPressed) {
			boolean flag1 = false;
			boolean flag3 = false;
			if (phase == 1) {
				flag1 = isBlocked(pieceCol + 1, pieceRow)
						|| isBlocked(pieceCol + 1, pieceRow + 1);
			}
			if (piece2Active == 1) {
				flag3 = isBlocked(piece2Col + 1, piece2Row)
						|| isBlocked(piece2Col + 1, piece2Row + 1);
			}
			if (!flag1 && !flag3) {
				if (phase == 1) {
					pieceX += cellSize;
					pieceCol++;
				}
				if (piece2Active == 1) {
					piece2X += cellSize;
					piece2Col++;
				}
			}
			rightKeyPressed = false;
		}

		// The lower half drops first, so when the pair is stacked it lands and fills board before
		// the upper half tests the cell under it in the same frame.
		if (pieceYFine > piece2YFine) {
			dropPiece();
			dropPiece2();
		} else {
			dropPiece2();
			dropPiece();
		}

		if (rotatePressed && phase == 1 && piece2Active == 1) {
			// Rotation needs both halves still falling. Each step moves the halves by the
			// rotDx/rotDy and rotDx2/rotDy2 cells of rotateIndex, and the test checks the cell
			// below each target.
			if (!isBlocked(pieceCol + rotDx[rotateIndex], pieceRow
					+ rotDy[rotateIndex] + 1)
					&& !isBlocked(piece2Col + rotDx2[rotateIndex], piece2Row
							+ rotDy2[rotateIndex] + 1))

			{
				// From side by side, step 0 puts the second half under the first, step 1 the first
				// right of the second, step 2 the first under the second and step 3 the second
				// right of the first. (rotateIndex + 1) & 3 cycles 0 to 3.
				pieceYFine += unitDy[rotateIndex] << 8;
				pieceX += unitDx[rotateIndex];
				pieceCol += rotDx[rotateIndex];
				pieceRow += rotDy[rotateIndex];
				piece2YFine += unitDy2[rotateIndex] << 8;
				piece2X += unitDx2[rotateIndex];
				piece2Col += rotDx2[rotateIndex];
				piece2Row += rotDy2[rotateIndex];

				rotateIndex = rotateIndex + 1 & 3;
			}

			rotatePressed = false;
		}
	}

	int lastX;
	int lastY;
	int dragX;
	int dragY;
	static int dropSpeed = 256;
	/**
	 * Popup colours indexed by block colour; updateGame uses the entry of the first cleared cell.
	 */
	static final int[] palette = {
			0xE70000, 0xF7D600, 0x428CF7, 0x52CE08, 0xF78CC6, 0xEF9CF7,
			0xFFFFFF
	};
	/**
	 * Counts painted frames; the popup flashes on its low bit.
	 */
	static int frameCounter;
	static int popupX;
	static int popupY;
	static int popupDx;
	static int popupDy;
	static int popupTimer;
	static String popupText;
	static int popupColor;
	static int particleCount;
	static int[] particleX;
	static int[] particleY;
	static int[] particleVX;
	static int[] particleVY;
	static int[] particleLife;
	static int leftSideWidth;
	static int rowOffset;
	static int levelPanelShift;
	static int statPanelShift;
	static boolean canvasNeedsRepaint = true;

	/**
	 * The first call only tries full-screen mode, which needs GameCanvas to load, and reads the
	 * new size; the second stores its Graphics and runs initLayout. Both return without drawing,
	 * and later calls draw.
	 */
	protected void paint(Graphics graphics1) {
		if (!fullScreenInit) {
			try {
				Class.forName("javax.microedition.lcdui.game.GameCanvas");
				setFullScreenMode(true);
				screenWidth = getWidth();
				screenHeight = getHeight();
				fullScreenInit = true;
			} catch (Exception e) {
				fullScreenInit = true;
			}
			return;
		} else if (graphics == null && fullScreenInit) {
			graphics = graphics1;
			initLayout();
			return;
		}
		screenGraphics = graphics1;
		frameCounter++;

		// While a menu is up the game is not drawn and updateGame does not run, so play is halted.
		if (MenuScreen.dirty) {
			MenuScreen.draw(screenGraphics);
			return;
		}
		switch (screenMode) {
		default:
			break;

		case 0:
			int l1 = (screenHeight - backgroundImage.getHeight()) / 2;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
			screenGraphics.drawImage(backgroundImage, screenWidth / 2, l1,
					Graphics.TOP | Graphics.HCENTER);
			break;

		case MODE_GAME:
			// The back buffer holds the board and panels; this frame's falling halves, runs,
			// particles and popup are drawn over it through a board-relative translation.
			screenGraphics.drawImage(backgroundImage, 0, 0, 0);
			canvasNeedsRepaint = false;
			screenGraphics.translate(boardOffsetX, 0);
			updateGame();

			if (particleCount > 0) {
				for (int i1 = 0; i1 < particleCount; i1++) {
					// A particle's brightness equals its life, which drops by 8 per frame; it is
					// skipped once life is 16 or less.
					int l2 = particleLife[i1];
					if (l2 <= 16) {
						continue;
					}
					particleX[i1] += particleVX[i1];
					particleY[i1] += particleVY[i1];
					particleVY[i1] += 64;
					screenGraphics.setColor(l2, l2, l2);
					particleLife[i1] = l2 - 8;
					if (i1 < 25) {
						screenGraphics.fillRect(particleX[i1] >> 8,
								particleY[i1] >> 8, 1, 1);
					} else if (i1 < 35) {
						screenGraphics.fillRect(particleX[i1] >> 8,
								particleY[i1] >> 8, 2, 2);
					} else {
						screenGraphics.fillRect(particleX[i1] >> 8,
								particleY[i1] >> 8, 3, 3);
					}
				}

			}

			// The text is drawn twice in black as a shadow and flashes popupColor on even frames.
			// It rises faster each frame until popupDy reaches -6.
			if (--popupTimer > 0) {
				screenGraphics.setColor(0);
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

			screenGraphics.translate(-boardOffsetX, 0);
			break;

		// The game-over effect has two stages. While gameOverTimer counts down from 18, two
		// diagonal bands of the mask images are drawn into the back buffer; at 0 it is set to 20.
		case 2:
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

			if (gameOverTimer <= 18) {
				screenGraphics.drawImage(backgroundImage, 0, 0, 0);

				int j3 = 0;
				int l3 = 18 - gameOverTimer;
				do {
					if (j3 >= 0 && l3 <= rows - 1) {
						backGraphics.drawImage(blockImages[6], j3 * cellSize, l3
								* cellSize, 0);
					}
					j3++;
					l3--;
				} while (j3 < cols && l3 >= 0);

				int i4 = gameOverTimer - 9;
				int k4 = 5;
				do {
					if (k4 >= 0 && i4 >= 0) {
						backGraphics.drawImage(blockImages[7], k4 * cellSize, i4
								* cellSize, 0);
					}
					i4++;
					k4--;
				} while (i4 < rows);
				gameOverTimer--;
				if (gameOverTimer == 0) {
					gameOverTimer = 20;
				}

				break;
			}
			// From here each frame subtracts 20 and adds 28, so the working value v runs 0, 8, 16
			// and so on. The box brightens to white by v = 256, dims once v passes 330, and at v =
			// 544 the score is recorded and a menu is shown.
			gameOverTimer -= 20;

			if (gameOverTimer > 330) {
				screenGraphics.setColor(255 - (gameOverTimer - 330), 255 - (gameOverTimer - 330),
						255 - (gameOverTimer - 330));
				if (gameOverTimer > 540) {
					recordScore();
					screenMode = MODE_GAME;
					if (rankIndex != highScoreCount) {
						MenuScreen.setScreen(2);
						setMode(4);
					} else {
						MenuScreen.setScreen(0);
					}
				}
			} else {
				if (gameOverTimer == 256) {
					setMode(5);
				}
				if (gameOverTimer > 255) {
					screenGraphics.setColor(0xffffff);
				} else {
					screenGraphics.setColor(gameOverTimer, gameOverTimer, gameOverTimer);
				}
			}
			int j3 = (screenHeight - gameOverImage.getHeight()) / 2;
			int i4 = (screenWidth - gameOverImage.getWidth()) / 2;
			screenGraphics.fillRect(i4, j3, gameOverImage.getWidth(),
					gameOverImage.getHeight());
			screenGraphics.drawImage(gameOverImage, i4, j3, 0);
			screenGraphics.setColor(0);
			gameOverTimer += 28;
			break;
		}
	}

	/**
	 * When the canvas is hidden, menu screen 5 opens unless a menu is already up, so play stops
	 * until the menu is left.
	 */
	protected void hideNotify() {
		if (!MenuScreen.dirty) {
			MenuScreen.setScreen(5);
			MenuScreen.dirty = true;
		}
	}

	/**
	 * Only records input. Soft and clear keys open menu screen 5 during play and map to menu codes
	 * 21 and 22, as do 1 and 3 while a menu is up. Game actions set the movement flags read by
	 * updateGame and store negative codes in pressedKey for the menu.
	 */
	public synchronized void keyPressed(int i) {
		if (screenMode == MODE_TITLE) {
			return;
		}

		if (MenuScreen.dirty == false) {
			if ((i == leftSoftKey || i == rightSoftKey || i == clearKey)
					&& screenMode != 2) {
				MenuScreen.setScreen(5);
				MenuScreen.dirty = true;
			}
		}
		if (i == leftSoftKey) {
			pressedKey = 21;
			return;
		}
		if (i == rightSoftKey || i == soft3Key) {
			pressedKey = 22;
			return;
		}

		if (MenuScreen.dirty && (i == KEY_NUM3)) {
			pressedKey = 22;
			return;
		}

		if (MenuScreen.dirty && (i == KEY_NUM1)) {
			pressedKey = 21;
			return;
		}

		if (i == -8) {
			pressedKey = 22;
			return;
		}

		switch (getGameAction(i)) {
		case UP:
			upKeyPressed = true;
			pressedKey = -1;
			break;

		case DOWN:
			if (!downKeyPressed) {
				setMode(2);
			}
			downKeyPressed = true;
			pressedKey = -2;
			break;

		case LEFT:
			leftKeyPressed = true;
			pressedKey = -3;
			break;

		case RIGHT:
			rightKeyPressed = true;
			pressedKey = -4;
			break;

		case FIRE:
			rotatePressed = true;
			pressedKey = -5;
			break;
		}
	}

	/**
	 * Clears pressedKey, then the flag of the released game action; key code -2 returns early and
	 * leaves the flags set.
	 */
	public synchronized void keyReleased(int i) {
		pressedKey = 0;
		if (i == -2) {
			return;
		}
		switch (getGameAction(i)) {
		default:
			break;

		case DOWN:
			downKeyPressed = false;
			break;

		case LEFT:
			leftKeyPressed = false;
			break;

		case FIRE:
			rotatePressed = false;
			break;

		case RIGHT:
			rightKeyPressed = false;
			break;
		}
	}

	/**
	 * Runs collectMatches on every cell, then counts one more scan since the pair spawned; that
	 * count is the combo factor applied when the clear finishes.
	 */
	void scanMatches() {
		for (int i1 = 0; i1 < cols; i1++) {
			for (int j2 = 0; j2 < rows; j2++) {
				collectMatches(i1, j2, 0);
			}
		}

		comboCount++;
	}

	/**
	 * Scans one column from row 0 downward. Each filled run with an empty cell below it is copied
	 * into fallCells[fallCount] and erased from board and the back buffer. It is also captured as
	 * an image cellSize wide and k1 high, with fallY at its bottom edge. Each falling run needs an
	 * empty cell below it, so the per-run arrays hold cols * rows / 2 runs.
	 */
	void dropColumnRun(int ii) {
		int i2 = 0;

		while (true) {
			// Skip the empty cells above the next run
			if (board[ii][i2] == -1) {
				do {
					if (++i2 >= rows) {
						break;
					}
				} while (board[ii][i2] == -1);
			}

			if (i2 == rows) {
				return;
			}
			// kk is the run's top row and k1 its height in pixels.
			int kk = i2;
			int cellIndex = 0;

			int k1 = 0;
			while (board[ii][i2] != -1) {

				fallCells[fallCount][cellIndex++] = board[ii][i2];

				k1 += cellSize;
				i2++;
				if (i2 >= rows) {
					break;
				}
			}

			// A run resting on the floor does not fall
			if (i2 == rows) {
				return;
			}

			int j4 = kk;
			do {
				board[ii][j4++] = -1;
			} while (j4 < i2);
			phase = 3;
			fallBottomRow[fallCount] = i2 - 1;
			fallCol[fallCount] = ii;
			// Example: with cellSize 12, a run in rows 3 to 5 gives kk 3, i2 6, k1 36 and fallY
			// 72.
			fallY[fallCount] = i2 * cellSize;
			fallActive[fallCount] = 1;

			fallImages[fallCount] = null;
			fallImages[fallCount] = Image.createImage(cellSize, k1);
			fallGraphics[fallCount] = fallImages[fallCount].getGraphics();
			fallHeight[fallCount] = k1;

			// The image is copied before the cells are blacked out; the source offset adds
			// boardOffsetX to the column position, and -(i2 * cellSize - k1) equals -(kk *
			// cellSize), the run's top.
			fallGraphics[fallCount].drawImage(backgroundImage, -(ii * cellSize
					+ boardOffsetX), -(i2 * cellSize - k1), 0);

			backGraphics.setColor(0);
			backGraphics.fillRect(ii * cellSize, kk * cellSize, cellSize, k1);

			// Scanning goes on below the run, where i2 already points at an empty cell, so every
			// floating run in the column is collected.
			fallCount++;
		}
	}

	/**
	 * Clears each line of three or more same-coloured cells through (x, y) in the directions whose
	 * bit in matchFlags is clear: 1 horizontal, 2 vertical, 4 rising diagonal, 8 falling diagonal.
	 * Each cell of a found line is checked recursively with that line's bit set, so crossing lines
	 * are found too, and the cell is then set to -1 and queued in the clear arrays.
	 */
	void collectMatches(int x, int y, int matchFlags) {
		byte[][] cells = board;
		byte color = board[x][y];
		if (cells[x][y] == -1) {
			return;
		}

		// Horizontal
		if ((matchFlags & 1) == 0) {
			// Steps one past column 0 at the edge so the k++ below lands on the first match either
			// way. Example: colour 2 in columns 0 to 2 and -1 in column 3, starting at 1, gives k1
			// 0, i2 2 and a three-cell line.
			int k = x;
			do {
				if (k == 0) {
					k--;
					break;
				}
				k--;
			} while (cells[k][y] == color);
			k++;
			int k1 = k;

			k = x;
			do {
				if (k == cols - 1) {
					k++;
					break;
				}
				k++;
			} while (cells[k][y] == color);
			k--;
			int i2 = k;

			if (i2 - k1 > 1) {

				int j2 = k1;

				do {
					collectMatches(j2, y, matchFlags | 1);
					// A crossing run may have cleared and queued this cell already.
					if (cells[j2][y] != -1) {
						cells[j2][y] = -1;
						clearX[clearCount] = j2 * cellSize;
						clearY[clearCount] = y * cellSize;
						clearColor[clearCount] = color;
						clearCount++;
					}
					clearTimer = 16;
				} while (++j2 <= i2);

			}
		}

		// Vertical
		if ((matchFlags & 2) == 0) {
			// Same edge handling as the horizontal scan, with rows in place of columns.
			int l = y;
			do {
				if (l == 0) {
					l--;
					break;
				}
			} while (cells[x][--l] == color);
			l++;
			int i1 = l;

			l = y;
			do {
				if (l == rows - 1) {
					l++;
					break;
				}
			} while (cells[x][++l] == color);
			l--;
			int j1 = l;

			if (j1 - i1 > 1) {

				int l1 = i1;

				do {
					collectMatches(x, l1, matchFlags | 2);
					if (cells[x][l1] != -1) {
						cells[x][l1] = -1;
						clearX[clearCount] = x * cellSize;
						clearY[clearCount] = l1 * cellSize;
						clearColor[clearCount] = color;
						clearCount++;
					}
				} while (++l1 <= j1);

				clearTimer = 16;
			}
		}

		// Rising diagonal
		if ((matchFlags & 4) == 0) {
			// Walks down-left and then up-right from (x, y); i2, j2 is the lower-left end, k1 the
			// column of the upper-right end, and the length is counted in columns.
			int i1 = x;
			int j1 = y;
			do {
				if (j1 == rows - 1 || i1 == 0) {
					j1++;
					i1--;
					break;
				}
				i1--;
			} while (cells[i1][++j1] == color);
			j1--;
			i1++;
			int k1;
			int i2 = i1;
			int j2 = j1;
			i1 = x;
			j1 = y;
			do {
				if (j1 == 0 || i1 == cols - 1) {
					i1++;
					j1--;
					break;
				}
				i1++;
			} while (cells[i1][--j1] == color);
			j1++;
			i1--;
			k1 = i1;
			if (k1 - i2 > 1) {
				backGraphics.setColor(0);
				clearTimer = 16;
				i1 = i2;
				j1 = j2;
				while (i1 <= k1) {

					collectMatches(i1, j1, matchFlags | 4);
					if (cells[i1][j1] != -1) {
						cells[i1][j1] = -1;
						clearX[clearCount] = i1 * cellSize;
						clearY[clearCount] = j1 * cellSize;
						clearColor[clearCount] = color;
						clearCount++;
					}
					i1++;
					j1--;
				}
			}
		}

		// Falling diagonal
		if ((matchFlags & 8) == 0) {
			// Walks up-left and then down-right; i2, j2 is the upper-left end.
			int i1 = x;
			int j1 = y;
			do {
				if (j1 == 0 || i1 == 0) {
					j1--;
					i1--;
					break;
				}
				i1--;
			} while (cells[i1][--j1] == color);
			j1++;
			i1++;
			int i2 = i1;
			int j2 = j1;

			i1 = x;
			j1 = y;
			do {
				if (j1 == rows - 1 || i1 == cols - 1) {
					i1++;
					j1++;
					break;
				}
				i1++;
			} while (cells[i1][++j1] == color);
			j1--;
			i1--;
			int k1 = i1;
			if (k1 - i2 > 1) {
				backGraphics.setColor(0);
				clearTimer = 16;
				i1 = i2;
				j1 = j2;
				while (i1 <= k1) {

					collectMatches(i1, j1, matchFlags | 8);

					if (cells[i1][j1] != -1) {
						cells[i1][j1] = -1;
						clearX[clearCount] = i1 * cellSize;
						clearY[clearCount] = j1 * cellSize;
						clearColor[clearCount] = color;
						clearCount++;
					}
					i1++;
					j1++;
				}
			}
			return;
		}
	}

	static int rankIndex = 5;

	/**
	 * highScores is kept in descending order, and highScoreCount entries are used. With
	 * {50,40,30,20,10} and a score of 35, it shifts 30 and 20 down, stops at 40, gives
	 * {50,40,35,30,20} and sets rankIndex to 2. A tie is placed below the equal entry. A score
	 * below the last slot leaves both the table and rankIndex unchanged.
	 */
	static void recordScore() {
		// Needs highScoreCount of at least 2, because the first copy reads slot highScoreCount -
		// 2.
		if (score < highScores[highScoreCount - 1]) {
			return;
		}
		rankIndex = highScoreCount - 1;
		do {
			highScores[rankIndex] = highScores[rankIndex - 1];
		} while (score > highScores[rankIndex] && --rankIndex > 0);

		highScores[rankIndex] = score;
		persistScores(false);
	}

	static int[] highScores = new int[5];
	static int gameOverTimer;

	/**
	 * Saves or loads record 1 of the store "STACK": sound and hints as two booleans, then five
	 * ints, 22 bytes. Reading an empty store writes defaults instead: sound on, hints off, all
	 * scores 0. All five slots are written even when only three are used, and every exception is
	 * swallowed.
	 */
	static void persistScores(boolean read) {
		System.gc();
		try {
			RecordStore rs = RecordStore.openRecordStore("STACK", true);
			byte[] rec;

			int i = rs.getNumRecords();

			if (read) {
				if(i == 0) {
					rs.closeRecordStore();
					persistScores(false);
					return;
				}
				rec = rs.getRecord(1);
				ByteArrayInputStream bai = new ByteArrayInputStream(rec);
				DataInputStream ds = new DataInputStream(bai);

				soundOn = ds.readBoolean();
				hintsOn = ds.readBoolean();

				highScores[0] = ds.readInt();
				highScores[1] = ds.readInt();
				highScores[2] = ds.readInt();
				highScores[3] = ds.readInt();
				highScores[4] = ds.readInt();
			} else {
				if(i == 0) {
					soundOn = true;
					hintsOn = false;
					highScores[4] = highScores[3] = highScores[2] = highScores[1] = highScores[0] = 0;
				}
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				DataOutputStream ds = new DataOutputStream(bao);

				ds.writeBoolean(soundOn);
				ds.writeBoolean(hintsOn);

				ds.writeInt(highScores[0]);
				ds.writeInt(highScores[1]);
				ds.writeInt(highScores[2]);
				ds.writeInt(highScores[3]);
				ds.writeInt(highScores[4]);
				rec = bao.toByteArray();
				if (i == 0) {
					rs.addRecord(rec, 0, rec.length);
				} else {
					rs.setRecord(1, rec, 0, rec.length);
				}
			}
			rs.closeRecordStore();

		} catch (Exception e) {
		}
	}

	/**
	 * Reads the help resource: a count byte, then that many UTF strings, with empty strings stored
	 * as null. MenuScreen.menuItems gets the same array, so the version text added in run also
	 * shows in the menu. A read failure is swallowed and keeps any lines already read.
	 */
	private void loadHelp() {
		try {

			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/hlp"));
			int len;
			len = dis.readByte();
			helpLines = new String[len];

			int ii=0;
			do {
				helpLines[ii] = dis.readUTF();
				if (helpLines[ii].length() == 0) {
					helpLines[ii] = null;
				}
				ii++;
			} while (ii < len);

			dis.close();
		} catch (Exception exception) {

		}
		MenuScreen.menuItems = helpLines;
	}

	static String[] helpLines;

	static Image digitImage;
	static Image gameOverImage;
	static boolean soundOn;
	static boolean hintsOn;
	static boolean leftKeyPressed;
	static boolean downKeyPressed;
	static boolean upKeyPressed;
	static boolean rightKeyPressed;
	static boolean rotatePressed;

	/**
	 * Per-step cell offsets of the first and second half for the rotation in updateGame; the unit
	 * tables hold the same offsets in pixels and are refilled by initLayout.
	 */
	static final int[] rotDx = {
		0, 1, -1, 0
	};
	static final int[] rotDy = {
		0, 1, 1, 0
	};
	static final int[] rotDx2 = {
		-1, 0, 0, 1
	};
	static final int[] rotDy2 = {
		1, 0, 0, 1
	};
	static int[] unitDx = {
		0, 12, -12, 0
	};
	static int[] unitDy = {
		0, 12, 12, 0
	};
	static int[] unitDx2 = {
		-12, 0, 0, 12
	};
	static int[] unitDy2 = {
		12, 0, 0, 12
	};

	/**
	 * Defaults that initLayout replaces.
	 */
	static int cols = 6;
	static int rows = 8;

	static int topPad;
	static int highScoreCount;
	static int visibleRows;
	static int cellSize;
	/**
	 * cellPitch equals cellSize in every layout tier and is used for the board height in pixels.
	 */
	static int cellPitch;
	static int rotateIndex;
	/**
	 * Per falling run: the captured image, its colours top to bottom, 1 while it still falls, and
	 * the Graphics of its image.
	 */
	static Image[] fallImages;
	static byte[][] fallCells;
	static int[] fallActive;
	static Graphics[] fallGraphics;
	static boolean wideLayout;

	/**
	 * Last key for the menu: 21 and 22 for the soft-key actions, -1 to -5 for up, down, left,
	 * right and fire, 0 after a release.
	 */
	static int pressedKey;
	static int screenWidth;
	static int screenHeight;
	/**
	 * Graphics from the second paint; its clip supplies the screen size when getWidth did not.
	 */
	Graphics graphics;
	static int leftSoftKey;
	static int rightSoftKey;
	static int soft3Key;
	static int clearKey;
	/**
	 * Set by the first paint, after which the next paint runs initLayout.
	 */
	static boolean fullScreenInit;

	void initAssets() {
	}

	static void awardBonus(int i, int j) {
	}
}
