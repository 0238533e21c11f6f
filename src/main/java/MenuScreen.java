/*
 * Draws and drives a set of menu screens picked by the integer screenState. setScreen chooses a
 * drawing target, which is an offscreen image when GameCanvas.fullCanvasSupported is set and there
 * is enough free memory, or else the screen graphics directly. It then draws the title and
 * soft-key labels into that target once and fills the item list. draw(g) runs every frame: it
 * redraws everything in direct mode, or blits the image, then adds per-state overlays, the
 * selection bar and the items. handleKey moves the selection and passes the key to handleAction,
 * which calls setScreen or GameCanvas and ends the menu by clearing dirty.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /**
     * Main menu title
     */
    public static String title;
    /**
     * Menu labels
     */
    public static String[] menuItems = GameCanvas.texts;
    /**
     * Flag to display the mainmenu screen
     */
    public static boolean dirty;
    /**
     * Screen status flag
     */
    public static int screenState;
    /**
     * Main menu labels
     */
    private static String[] items = new String[8];
    /**
     * Count of the Main menu labels shown
     */
    private static int itemCount;
    /**
     * Main menu labels first Y coordiante
     */
    private static int firstItemY;
    /**
     * selected main menu item index
     */
    private static int selectedIndex;
    /**
     * Left soft key label
     */
    private static String leftLabel;
    /**
     * Right soft key label
     */
    private static String rightLabel;
    /**
     * Offscreen image of the menu
     */
    public static Image background;
    /**
     * Reference to graphic instance
     */
    public static Graphics currentGraphics;
    /**
     * Previously selected screen state
     */
    private static int previousState;
    /**
     * Graphics passed to draw
     */
    private static Graphics mainGraphics;
    /**
     * Font used to paint menu
     */
    public static Font font;
    /**
     * Credits Images holder
     */
    public static Image[] scrollImages;
    /**
     * Credits Graphics member
     */
    public static Graphics[] scrollGraphics;
    /**
     * Y positions of credits image
     */
    public static int[] scrollY;
    /**
     * (Smooth) scroll index
     */
    public static int scrollIndex;
    /**
     * (Smooth) scroll start index
     */
    public static int scrollStart;
    /**
     * Y offset of credits text
     */
    public static int scrollOffset;

    /**
     * Draws into currentGraphics, so the labels land on the background image when one exists and
     * on the screen graphics otherwise; a null label is skipped, which is how screens that set
     * only rightLabel show one side.
     */
    private static void drawSoftLabels() {
        // left soft key
        if (GameBase.samsungDevice == false) {
            if (leftLabel != null) {
                // The right label ends 2 pixels from the edge: at width 176 with a text width of
                // 30, x is 144. Samsung places labels 20 pixels above screenHeight2 instead of one
                // font height plus one.
                drawOutlinedText(leftLabel, 4, ((GameCanvas.screenHeight2 - GameCanvas.fontHeight) - 1), Graphics.TOP | Graphics.LEFT, 16777215);
            }
            if (rightLabel != null) {
                drawOutlinedText(rightLabel, ((GameBase.screenWidth - font.stringWidth(rightLabel)) - 2), ((GameCanvas.screenHeight2 - GameCanvas.fontHeight) - 1), Graphics.TOP | Graphics.LEFT, 16777215);
            }
        } else {// for samsung devices
            if (leftLabel != null) {
                drawOutlinedText(leftLabel, 4, ((GameCanvas.screenHeight2) - 20), Graphics.TOP | Graphics.LEFT, 16777215);
            }
            if (rightLabel != null) {
                drawOutlinedText(rightLabel, ((GameBase.screenWidth - font.stringWidth(rightLabel)) - 2), ((GameCanvas.screenHeight2) - 20), Graphics.TOP | Graphics.LEFT, 16777215);
            }
        }

    }

    /**
     * Draws the menu lables
     */
    private static void drawMenuItems() {
        // Centres a block of itemCount rows, each fontHeight + 1 tall: screenHeight 208,
        // fontHeight 15 and six items give (208 - 96) / 2 = 56, so rows start at 56, 72, 88 and so
        // on.
        firstItemY = ((GameBase.screenHeight - ((GameCanvas.fontHeight + 1) * itemCount)) / 2);
        for (int index = 0; index < itemCount; index++) {
            // Only the row at selectedIndex gets the second colour; every other row is drawn
            // white.
            if (index != selectedIndex) {
                mainGraphics.setColor(16777215);
            } else {
                mainGraphics.setColor(2992383);
            }
            mainGraphics.drawString(items[index], GameBase.screenWidth / 2, (firstItemY + ((GameCanvas.fontHeight + 1) * index)), Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws seletion
     */
    private static void drawSelection() {
        // Uses the same formula as drawMenuItems so the bar and the text rows line up; draw calls
        // this first so the items are painted over the bar.
        firstItemY = ((GameBase.screenHeight - ((GameCanvas.fontHeight + 1) * itemCount)) / 2);
        // In direct mode there is no background blit to erase the last frame, so the item area is
        // blanked here before the bar moves.
        if (GameCanvas.fullCanvasSupported == false) {
            mainGraphics.setColor(0);
            mainGraphics.fillRect(0, firstItemY, GameBase.screenWidth, itemCount * (GameCanvas.fontHeight + 1));
        }
        // Screens that set no items (states 2, 3 and 4) get no bar.
        if (itemCount != 0) {
            mainGraphics.setColor(4155775);
            // The bar spans the row at selectedIndex, starting at hudMargin and contentWidth wide,
            // with corners rounded by 4 pixels.
            mainGraphics.fillRoundRect(GameCanvas.hudMargin, firstItemY + (selectedIndex * (GameCanvas.fontHeight + 1)), GameCanvas.contentWidth, GameCanvas.lineHeight, 4, 4);
            mainGraphics.setColor(0);
        }

    }

    /**
     * Draws text with a black outline
     * @param text text toprint
     * @param x X position
     * @param y Y position
     * @param anchor anchor
     * @param fontColor font color
     */
    private static void drawOutlinedText(String text, int x, int y, int anchor, int fontColor) {
        // Always draws through currentGraphics rather than mainGraphics, so during setScreen the
        // text goes into the background image when there is one.
        currentGraphics.setFont(font);

        //---- draw the contours/underneath
        currentGraphics.setColor(0);

        // Four black copies, each shifted one pixel left, right, up or down, form a one-pixel
        // outline under the coloured text drawn last.
        currentGraphics.drawString(text, x + 1, y, anchor);
        currentGraphics.drawString(text, x - 1, y, anchor);
        currentGraphics.drawString(text, x, y + 1, anchor);
        currentGraphics.drawString(text, x, y - 1, anchor);

        currentGraphics.setColor(fontColor);
        currentGraphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws text, buttons, scrolls
     */
    public static void draw(Graphics g) {
        // && binds tighter than ||, so this returns on a null g, or when full-canvas mode has no
        // background image, as after state 5 closes the menu.
        if (g == null || GameCanvas.fullCanvasSupported == true && background == null) {
            return;
        }

        //---Draw according to menu state
        mainGraphics = g;
        mainGraphics.setFont(font);
        // Direct mode keeps nothing between frames, so title, labels, scroll frame and score rows
        // are repainted each call; the 500 by 500 fill clears any screen up to that size.
        if (GameCanvas.fullCanvasSupported == false) {
            currentGraphics = mainGraphics;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 500, 500);

            if (title != null) {
                drawOutlinedText(title, GameBase.screenWidth / 2, 1, (Graphics.HCENTER | Graphics.TOP), 16711680);
            }
            drawSoftLabels();

            // for scroll cadre
            if (screenState == 3 || screenState == 4) {
                currentGraphics.setColor(16777215);
                currentGraphics.drawRect(1, GameCanvas.scrollBoxTop - 1, GameCanvas.scrollBoxWidth + 2, GameCanvas.scrollBoxHeight + 1);
            }
            //draw highscores  labels
            if (screenState == 2) {
                for (int i = 0; i < GameCanvas.highScoreCount; i++) {
                    drawOutlinedText((GameCanvas.texts[i] + "  " + GameCanvas.highScores[i]), GameBase.screenWidth / 2, GameCanvas.scoreListTop + ((GameCanvas.fontHeight + 1) * i), Graphics.HCENTER | Graphics.TOP, 16777215);
                }
            }
        }
        //---Draw image button
        if (background != null) {
            // Anchor 0 is treated by MIDP as TOP | LEFT, so the image covers the screen from the
            // origin.
            mainGraphics.drawImage(background, 0, 0, 0);
        }
        // These overlays change from frame to frame, so they are drawn in both modes rather than
        // baked into the background.
        switch (screenState) {
            case 2:
                // scoreRank equal to highScoreCount means no entry is highlighted. Otherwise the colour
                // alternates with the lowest bit of frameCounter, so it changes every frame.
                if (GameCanvas.scoreRank != GameCanvas.highScoreCount) {
                    // blink the current entry
                    int c = 0xFFFFFF;
                    if ((GameCanvas.frameCounter & 0x1) == 0) {
                        c = 0xFF0000;
                    }
                    drawOutlinedText((GameCanvas.texts[GameCanvas.scoreRank] + "  " + GameCanvas.highScores[GameCanvas.scoreRank]), GameBase.screenWidth / 2, GameCanvas.scoreListTop + ((GameCanvas.fontHeight + 1) * GameCanvas.scoreRank), Graphics.HCENTER | Graphics.TOP, c);
                }
                break;
            case 3:
                drawScroll();
                break;
            case 4:
                drawScroll();

                mainGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                break;
        }

        // Bar first, then items, so the selected label stays visible on top of the bar.
        drawSelection();
        drawMenuItems();
    }

    /**
     * (Smooth) scroll initialization method for credits and instructions
     *
     * @param start start index
     */
    public static void initScroll(int start) {
        // The direct-mode path places line n at n * fontHeight - scrollOffset, so this start value
        // puts the first line at the box bottom: scrollBoxTop 40 and scrollBoxHeight 100 give -140
        // and y 140.
        scrollOffset = -(GameCanvas.scrollBoxTop + GameCanvas.scrollBoxHeight);

        // scrollLines + 1 strips, each one font height tall. The strip with the highest index
        // starts one line above the box; the rest stack downward. For example, fontHeight 12 and
        // scrollBoxTop 40 give 28, 40, 52 and so on.
        scrollImages = new Image[GameCanvas.scrollLines + 1];
        scrollGraphics = new Graphics[GameCanvas.scrollLines + 1];
        scrollY = new int[GameCanvas.scrollLines + 1];

        // scrollIndex is the next text line to load into a strip in image mode; scrollStart is the
        // first line and the restart point when the "$" marker is reached.
        scrollIndex = start;
        scrollStart = start;

        // Counts down from the highest index, so strip scrollLines gets the topmost position and
        // strip 0 the lowest.
        int i = GameCanvas.scrollLines, y = GameCanvas.scrollBoxTop - GameCanvas.fontHeight;
        do {
            scrollY[i] = y;
            // Each strip is a black scrollBoxWidth by fontHeight image with its own Graphics, so a
            // line of text is drawn once and then only moved.
            scrollImages[i] = Image.createImage(GameCanvas.scrollBoxWidth, GameCanvas.fontHeight);
            scrollGraphics[i] = scrollImages[i].getGraphics();
            scrollGraphics[i].setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            scrollGraphics[i].setColor(0);
            scrollGraphics[i].fillRect(0, 0, GameCanvas.scrollBoxWidth, GameCanvas.fontHeight);
            y += GameCanvas.fontHeight;
        } while (--i >= 0);
    }

    /**
     * (Smooth) Scrolling text
     */
    private static void drawScroll() {
        int i = GameCanvas.scrollLines;

        // Clipping to the box keeps lines above or below it from showing; the clip is reset to the
        // full screen at the end.
        mainGraphics.setClip(2, GameCanvas.scrollBoxTop, GameCanvas.scrollBoxWidth, GameCanvas.scrollBoxHeight);
        if (GameCanvas.fullCanvasSupported == false) {
            // Direct mode: walks menuItems from scrollStart, stopping at index 199 at most, and
            // draws each line at its current offset.
            int i2 = scrollStart;
            mainGraphics.setClip(2, GameCanvas.scrollBoxTop, GameCanvas.scrollBoxWidth, GameCanvas.scrollBoxHeight);
            mainGraphics.setColor(0);
            // The clip limits this fill to the scroll box, so only the box is blanked.
            mainGraphics.fillRect(0, 0, 500, 500);

            mainGraphics.setColor(16777215);

            do {
                // continue in a do-while still runs ++i2, so a null entry is skipped but keeps its
                // row, as y depends on i2 - scrollStart.
                if (menuItems[i2] == null) {
                    continue;
                }

                final int y = (((i2 - scrollStart) * (GameCanvas.fontHeight)) - scrollOffset);
                // Once the "$" marker row has risen to the box bottom, scrollOffset goes back to
                // its start value, so the next frame begins the text again from the bottom of the
                // box.
                if (y <= GameCanvas.scrollBoxTop + GameCanvas.scrollBoxHeight && menuItems[i2].compareTo("$") == 0) {
                    scrollOffset = -(GameCanvas.scrollBoxTop + GameCanvas.scrollBoxHeight);
                    break;
                } else {
                    // Lines come in order and each sits lower than the last, so the first one
                    // below the box ends the walk.
                    if (y > GameCanvas.scrollBoxTop + GameCanvas.scrollBoxHeight) {
                        break;
                    }
                }

                // Rows fully above the box are skipped but the walk goes on, since later rows may
                // still be inside it.
                if (y > GameCanvas.scrollBoxTop - GameCanvas.fontHeight) {
                    // The first character is a digit that indexes POPUP_COLORS, and the rest is the
                    // text. "2Hello" draws "Hello" in POPUP_COLORS[2].
                    mainGraphics.setColor(GameCanvas.POPUP_COLORS[menuItems[i2].charAt(0) - '0']);
                    // The box starts at x 2, so (2 + scrollBoxWidth) / 2 centres the text in it.
                    mainGraphics.drawString(menuItems[i2].substring(1, menuItems[i2].length()), (2 + GameCanvas.scrollBoxWidth) / 2, y, Graphics.HCENTER | Graphics.TOP);
                }
            } while (++i2 < 200);

            // One pixel upward per call, so scroll speed follows the frame rate.
            scrollOffset++;
        } else do {
            // Image mode: a strip that has risen one full line above the box (y 28 for
            // scrollBoxTop 40 and fontHeight 12) is moved to the box bottom, cleared and loaded
            // with the line at scrollIndex.
            if (scrollY[i] <= GameCanvas.scrollBoxTop - GameCanvas.fontHeight) {
                scrollY[i] = GameCanvas.scrollBoxTop + GameCanvas.scrollBoxHeight;

                scrollGraphics[i].setColor(0);
                scrollGraphics[i].fillRect(0, 0, GameCanvas.scrollBoxWidth, GameCanvas.fontHeight);

                scrollGraphics[i].setColor(16777215);
                // A null line leaves the strip blank, but scrollIndex still advances so the blank
                // takes up one row.
                if (menuItems[scrollIndex] != null) {
                    // At the marker the index goes back to scrollStart and that line is drawn in
                    // place of the marker, so the text loops with no gap.
                    if (menuItems[scrollIndex].compareTo("$") == 0) {
                        scrollIndex = scrollStart;
                    }

                    scrollGraphics[i].setColor(GameCanvas.POPUP_COLORS[menuItems[scrollIndex].charAt(0) - '0']);
                    scrollGraphics[i].drawString(menuItems[scrollIndex].substring(1, menuItems[scrollIndex].length()), (GameCanvas.scrollBoxWidth) / 2, 0, Graphics.HCENTER | Graphics.TOP);
                }

                scrollIndex++;
            }
            // Every strip moves up one pixel per call whether or not it was reloaded.
            scrollY[i]--;
            // Drawn at x 2, the same left edge the clip uses.
            mainGraphics.drawImage(scrollImages[i], 2, scrollY[i], Graphics.LEFT | Graphics.TOP);
        } while (--i >= 0);

        mainGraphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
    }

    /**
     * Set the menu screen
     *
     * @param state Screen id
     */
    public static void setScreen(int state) {
        // dirty marks the menu as active; handleAction clears it when a game starts or the menu is
        // closed.
        dirty = true;
        // An offscreen image needs width * height * 2 bytes free: for 176 by 208 that is 73216.
        long mem = Runtime.getRuntime().freeMemory();

        // if the Canvas supports FullCanvas and we have enough Memory
        if (GameCanvas.fullCanvasSupported == true && mem > GameBase.screenWidth * GameBase.screenHeight * 2) {
            // Dropping the old image before creating the new one keeps both from being held at
            // once.
            currentGraphics = null;
            background = null;
            background = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
            currentGraphics = background.getGraphics();
        } else {
            // Clearing the flag makes draw take its direct path, redrawing title, labels and
            // overlays every frame.
            GameCanvas.fullCanvasSupported = false;
            background = null;
            currentGraphics = GameCanvas.screenGraphics;
        }

        // Blanks the target so nothing from the previous screen remains under the new title and
        // labels.
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);

        // States 3, 4 and 6 return to previousState, so it must be recorded before screenState
        // changes.
        previousState = screenState;
        screenState = state;
        // Each case sets only the labels and items it needs; a state with no case, such as 1, ends
        // with neither.
        leftLabel = rightLabel = null;
        itemCount = 0;
        switch (state) {
            case 0:
                // menuItems was taken from GameCanvas.texts when this class was initialised, so
                // these indices select strings in that array.
                rightLabel = menuItems[20];
                leftLabel = menuItems[21];
                drawOutlinedText(menuItems[22], GameBase.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP, 16711680);
                title = menuItems[22];
                // The small layout adds a sound toggle at index 3, and a sixth item only on
                // screens taller than 140 pixels; handleAction maps the same indices to actions.
                if (!GameCanvas.largeLayout) {
                    items[0] = GameCanvas.texts[5];
                    items[1] = GameCanvas.texts[6];
                    items[2] = GameCanvas.texts[8];
                    // The label reflects soundOn now; handleAction swaps it in place when the
                    // toggle is chosen.
                    items[3] = GameBase.soundOn ? GameCanvas.texts[12] : GameCanvas.texts[13];
                    items[4] = GameCanvas.texts[9];
                    if (GameBase.screenHeight > 140) {
                        items[5] = GameCanvas.texts[20];
                        itemCount = 6;
                    } else {
                        itemCount = 5;
                    }

                } else {
                    items[0] = GameCanvas.texts[5];
                    items[1] = GameCanvas.texts[6];
                    items[2] = GameCanvas.texts[8];
                    items[3] = GameCanvas.texts[9];
                    itemCount = 4;
                }
                break;
            // Score rows are drawn once into the target here; draw repaints them itself in direct
            // mode and adds the blinking row.
            case 2:
                rightLabel = menuItems[10];
                drawOutlinedText(menuItems[17], GameBase.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP, 16711680);
                title = menuItems[17];
                for (int i = 0; i < GameCanvas.highScoreCount; i++) {
                    drawOutlinedText((GameCanvas.texts[i] + "  " + GameCanvas.highScores[i]), GameBase.screenWidth / 2, GameCanvas.scoreListTop + ((GameCanvas.fontHeight + 1) * i), Graphics.HCENTER | Graphics.TOP, 16777215);
                }
                break;
            case 3:
                // 77 and 34 are the first menuItems lines shown by states 3 and 4.
                initScroll(77);
                rightLabel = menuItems[10];
                drawOutlinedText(menuItems[18], GameBase.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP, 16711680);
                title = menuItems[18];
                currentGraphics.setColor(16777215);
                currentGraphics.drawRect(1, GameCanvas.scrollBoxTop - 1, GameCanvas.scrollBoxWidth + 2, GameCanvas.scrollBoxHeight + 1);
                break;
            case 4:
                initScroll(34);
                rightLabel = menuItems[10];
                drawOutlinedText(menuItems[19], GameBase.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP, 16711680);
                title = menuItems[19];
                currentGraphics.setColor(16777215);
                currentGraphics.drawRect(1, GameCanvas.scrollBoxTop - 1, GameCanvas.scrollBoxWidth + 2, GameCanvas.scrollBoxHeight + 1);
                break;
            // Unlike state 6, this case keeps selectedIndex as it was.
            case 5:
                itemCount = 3;
                items[0] = menuItems[32];
                items[1] = menuItems[8];
                items[2] = menuItems[33];
                leftLabel = menuItems[21];
                rightLabel = menuItems[32];
                title = menuItems[31];
                drawOutlinedText(menuItems[31], GameBase.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP, 16711680);
                break;
            case 6:
                selectedIndex = 0;
                title = menuItems[132];
                itemCount = 2;
                items[0] = menuItems[133];
                items[1] = menuItems[134];
                leftLabel = menuItems[21];
                rightLabel = menuItems[10];
                drawOutlinedText(title, GameBase.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP, 16711680);
                break;
        }

        // Drawn last so the labels sit on the freshly blanked target.
        drawSoftLabels();
    }

    /**
     * Handle menu screens and menu buttons
     *
     * @param button Which key was pressed
     */
    private static void handleAction(int button) {
        // The left soft key (-6), fire (-5) and keys 5 and 1 select. The right soft key (-7) and key
        // 3 go back.
        switch (screenState) {

            // ---------Main menu
            case 0:
                // The right soft key on the main menu opens state 6, which then returns here
                // through previousState.
                if (button == -7) {
                    setScreen(6);
                }

                // Item 0 resets the timer and pending input before GameCanvas.startGame, and
                // clearing dirty ends the menu.
                if (button == -6 || button == -5 || button == Canvas.KEY_NUM5 || button == Canvas.KEY_NUM1) {
                    if (selectedIndex == 0) {
                        GameCanvas.elapsedTime = 0;
                        GameCanvas.pendingKey = 0;
                        GameCanvas.rotateRequested = false;
                        GameCanvas.startGame();

                        dirty = false;
                    }

                    if (selectedIndex == 1) {
                        setScreen(2);
                    }
                    if (selectedIndex == 2) {
                        setScreen(3);
                    }

                    // Indices 3 to 5 act differently by layout: small layout is sound, state 4 and
                    // state 6; large layout has only index 3, which opens state 4.
                    if (!GameCanvas.largeLayout) {
                        if (selectedIndex == 3) {
                            GameBase.soundOn = !GameBase.soundOn;
                            // The item text is updated in place; drawMenuItems reads items every
                            // frame, so the change shows at once.
                            items[3] = GameBase.soundOn ? GameCanvas.texts[12] : GameCanvas.texts[13];
                        }
                        if (selectedIndex == 4) {
                            setScreen(4);
                        }
                        if (selectedIndex == 5) {
                            setScreen(6);
                        }
                    } else {
                        if (selectedIndex == 3) {
                            setScreen(4);
                        }
                    }
                }
                break;
            // ---Highscores
            case 2:
                // selectedIndex 1 puts the bar back on the main-menu item that opens this screen.
                if (button == -7 || button == -5 || button == Canvas.KEY_NUM3) {
                    selectedIndex = 1;
                    // Setting scoreRank to highScoreCount stops the blink the next time highscores are
                    // shown.
                    GameCanvas.scoreRank = GameCanvas.highScoreCount;
                    setScreen(0);
                }
                break;
            // ---------Credits
            case 3: {
                // In the small layout the bar returns to the item that opened this screen: 2 from
                // the main menu, otherwise 1, the state 5 item that leads here; in the large
                // layout selectedIndex is left as it is.
                if (button == -7 || button == -5 || button == Canvas.KEY_NUM3) {
                    if (!GameCanvas.largeLayout) {
                        if (previousState == 0) {
                            selectedIndex = 2;
                        } else {
                            selectedIndex = 1;
                        }
                    }
                    // setScreen runs first, then the strip images and graphics are dropped so the
                    // memory can be collected.
                    setScreen(previousState);
                    int i = GameCanvas.scrollLines;
                    do {
                        scrollGraphics[i] = null;
                        scrollImages[i] = null;
                    } while (--i >= 0);
                }
            }
            break;
            // -----------Istructions
            case 4: {
                if (button == -7 || button == -5 || button == Canvas.KEY_NUM3) {
                    // The item that opens state 4 is index 4 in the small layout and 3 in the
                    // large one.
                    selectedIndex = (!GameCanvas.largeLayout ? 4 : 3);
                    setScreen(previousState);

                    int i = GameCanvas.scrollLines;
                    do {
                        scrollGraphics[i] = null;
                        scrollImages[i] = null;
                    } while (--i >= 0);
                }
            }
            break;
            // ---------Help
            case 5:


                // Item 0 closes the menu by dropping the background and clearing dirty, item 1
                // opens state 3, and item 2 goes to the main menu with the bar on its first item.
                if (button == -6 || button == -5 || button == Canvas.KEY_NUM5 || button == Canvas.KEY_NUM1) {
                    if (selectedIndex == 0) {
                        background = null;
                        dirty = false;
                    }

                    if (selectedIndex == 1) {
                        setScreen(3);
                    }
                    if (selectedIndex == 2) {

                        selectedIndex = 0;
                        setScreen(0);
                    }
                }

                //---close the menu
                if (button == -7) {
                    dirty = false;
                    background = null;
                }

                // Clears the pending key and rotate request so a key used in this menu doesn't
                // carry over into play.
                GameCanvas.pendingKey = 0;
                GameCanvas.rotateRequested = false;

                break;
            // ------Game menu
            case 6:
                if (button == -6 || button == -5 || button == Canvas.KEY_NUM5 || button == Canvas.KEY_NUM1) {
                    if (selectedIndex == 0) {
                        // Setting quitRequested also ends the sound worker loop in e.run.
                        GameCanvas.quitRequested = true;
                    }

                    if (selectedIndex == 1) {
                        setScreen(previousState);
                    }
                }
                if (button == -7 || button == Canvas.KEY_NUM3) {
                    setScreen(previousState);
                }
                break;
        }

        // Runs after every key, including navigation keys, so no key handled by the menu is left
        // pending.
        GameCanvas.pendingKey = 0;

    }

    /**
     * -2 or key 8 moves down and -1 or key 2 moves up, kept within 0 to itemCount - 1. Every key is then
     * passed to handleAction, including navigation keys.
     */
    public static void handleKey(int button) {
        switch (button) {
            case -2:
            case Canvas.KEY_NUM8:
                if (selectedIndex < (itemCount - 1)) {
                    selectedIndex++;
                }
                break;

            case -1:
            case Canvas.KEY_NUM2:
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                break;
        }
        // No check in handleAction uses -1, -2 or keys 2 and 8, so those keys only move the
        // selection and clear pendingKey.
        handleAction(button);
    }
}
