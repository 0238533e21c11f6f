/*
 * Covers a second device, a 96x65 screen booted once for this class. Each test reaches its screen
 * from the main menu through Phone, as GameTest does. The quit test decides that the suite has
 * ended by scanning every live thread until none is still inside GameCanvas.run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A small Motorola phone without the Nokia FullCanvas (its own test JVM, no stand-in on the
 * class path): the plain canvas, the smallest layout, menus drawn straight to the screen.
 * Methods run in name order: the quit test ends the suite, so it comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlainCanvasTest {

    @BeforeClass
    public static void boot() throws Exception {
        // The extra arguments ask the emulator for a resizable device of 96 by 65 pixels.
        Phone.boot("--resizableDevice", "96", "65");
    }

    @Test
    public void bootsOnPlainCanvasAndDropsMotorolaSoundSlots() {
        assertEquals("e", GameBase.canvas.getClass().getName());
        assertFalse(GameCanvas.fullCanvasSupported);
        assertTrue(GameBase.motorolaDevice);
        // On this device slots 3 and 5 are left null, while slots 0, 1, 2 and 4 must be filled.
        assertNull(e.slots[3]);
        assertNull(e.slots[5]);
        for (int slot : new int[] {0, 1, 2, 4}) {
            assertNotNull(e.slots[slot]);
        }
        assertEquals(MenuScreen.font.getHeight() - 4, GameCanvas.fontHeight);
    }

    @Test
    public void creditsScrollStraightOnScreenAndWrapAtTheEnd() throws Exception {
        Phone.toMainMenu();
        Phone.press(-2, -2, -6);
        assertEquals(3, MenuScreen.screenState);
        int box = GameCanvas.scrollBoxTop + GameCanvas.scrollBoxHeight;
        synchronized (GameBase.current) {
            // Starting the offset at -scrollBoxTop puts text inside the box. The render must draw
            // it straight to the screen and advance the offset by one.
            MenuScreen.scrollOffset = -GameCanvas.scrollBoxTop;
            int[] screen = Phone.render();
            assertTrue(Phone.count(screen, GameCanvas.POPUP_COLORS[1], 2, GameCanvas.scrollBoxTop,
                    GameCanvas.scrollBoxWidth, GameCanvas.scrollBoxHeight) > 0);
            assertEquals(1 - GameCanvas.scrollBoxTop, MenuScreen.scrollOffset);
            // the "$" line (85) rises into the box: the text starts again from below
            MenuScreen.scrollOffset = (85 - 77) * GameCanvas.fontHeight - box;
        }
        Phone.frames(2);
        assertTrue(MenuScreen.scrollOffset < 0);
        Phone.press(-7);
        assertEquals(0, MenuScreen.screenState);
    }

    @Test
    public void laysOutEightPixelBoardWithThreeRanksAndFiveItems() throws Exception {
        assertEquals(96, GameBase.screenWidth);
        assertEquals(65, GameBase.screenHeight);
        // 96x65 gives 8-pixel cells on a 6 by 8 board, with room for three ranks and five menu
        // items.
        assertEquals(8, GameCanvas.cellWidth);
        assertEquals(6, GameCanvas.columns);
        assertEquals(8, GameCanvas.rows);
        assertEquals(8, GameCanvas.brickImages[0].getWidth());
        assertEquals(5, GameCanvas.hudOffsetX);
        assertEquals(GameCanvas.hudOffsetX, GameCanvas.layoutMarginX);
        assertEquals(3, GameCanvas.highScoreCount);
        Phone.toMainMenu();
        assertEquals(5, Phone.get(MenuScreen.class, "itemCount"));
    }

    @Test
    public void quitAsksNoGoesBackYesSavesAndEndsTheSuite() throws Exception {
        Phone.toMainMenu();
        // -7 on the main menu asks whether to quit (screen 6); the second choice, no, returns to
        // the menu.
        Phone.press(-7);
        assertEquals(6, MenuScreen.screenState);
        Phone.press(-2, -6);
        assertEquals(0, MenuScreen.screenState);
        // Sound is switched on before quitting, so the saved record must show byte 0 as 1.
        GameBase.soundOn = true;
        Phone.press(-7);
        // Only keyPressed is sent, because Phone.press would wait for frames that stop coming once
        // the game ends.
        Phone.key("keyPressed", -6);
        Phone.waitFor(() -> !gameThreadRuns(), 5000);
        assertTrue(GameCanvas.quitRequested);
        // The MIDlet's private destroyed field shows whether the MIDlet was destroyed.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(Start.instance));
        RecordStore rs = RecordStore.openRecordStore("STACK", false);
        assertEquals(1, rs.getRecord(1)[0]);
        rs.closeRecordStore();
    }

    /**
     * Reports whether any live thread's stack still has a GameCanvas.run frame, so the quit test
     * can wait for the game loop to return.
     */
    static boolean gameThreadRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
