import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Boots the suite once per test JVM in headless MicroEmulator, as its JAD registers it, and
 * drives it through the canvas's own key handlers.
 */
final class Phone {
    static boolean titleShown;
    static long titleMillis;

    static synchronized void boot(String... device) throws Exception {
        if (Start.instance != null) {
            return;
        }
        String[] base = {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "target/Bricks.jad"};
        String[] args = new String[base.length + device.length + 1];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(device, 0, args, base.length, device.length);
        args[args.length - 1] = "Start";
        Headless.main(args);
        waitFor(() -> GameCanvas.gameState == 0, 20000);
        titleShown = true;
        long t = System.currentTimeMillis();
        waitFor(() -> MenuScreen.dirty && GameCanvas.gameState == 3, 10000);
        titleMillis = System.currentTimeMillis() - t;
        frames(2);
    }

    /** Waits for the condition, then for the frame that made it true to finish drawing. */
    static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
        if (GameBase.current != null) {
            synchronized (GameBase.current) {
                return;
            }
        }
    }

    static void frames(int n) throws Exception {
        int target = GameCanvas.frameCounter + n;
        waitFor(() -> GameCanvas.frameCounter >= target, 2000L * n);
    }

    static void key(String handler, int code) throws Exception {
        GameBase.canvas.getClass().getMethod(handler, int.class).invoke(GameBase.canvas, code);
    }

    /** Press, hold for two frames, release. */
    static void press(int... codes) throws Exception {
        for (int code : codes) {
            key("keyPressed", code);
            frames(2);
            key("keyReleased", code);
            frames(1);
        }
    }

    /** Calls one of the game's own no-argument methods. */
    static Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(GameBase.current);
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void toMainMenu() throws Exception {
        synchronized (GameBase.current) {
            GameCanvas.pendingKey = 0;
            MenuScreen.setScreen(0);
            set(MenuScreen.class, "selectedIndex", 0);
        }
        frames(1);
    }

    /** Starts a game from the main menu and dismisses the start hint. */
    static void play() throws Exception {
        toMainMenu();
        press(-6);
        waitFor(() -> GameCanvas.gameState == 3 && !MenuScreen.dirty, 2000);
        press(53);
        waitFor(() -> GameCanvas.gameState == 1, 2000);
        synchronized (GameBase.current) {
            clearBoard();
        }
    }

    /** Empties the board; the caller holds the game's lock. */
    static void clearBoard() {
        for (int x = 0; x < GameCanvas.columns; x++) {
            for (int y = 0; y < GameCanvas.rows; y++) {
                GameCanvas.board[x][y] = -1;
            }
        }
        GameCanvas.removedCount = 0;
        GameCanvas.flashTimer = 0;
        GameCanvas.chainCount = 0;
        GameCanvas.popupTimer = 0;
        GameCanvas.elapsedTime = 0;
        GameCanvas.particleAlpha = new int[50];
    }

    /** Draws one frame of the game into a fresh image and returns its pixels. */
    static int[] render() {
        Image image = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
        GameBase.current.render(image.getGraphics());
        return pixels(image);
    }

    /** A screen-sized image's pixels. */
    static int[] pixels(Image image) {
        int[] rgb = new int[GameBase.screenWidth * GameBase.screenHeight];
        image.getRGB(rgb, 0, GameBase.screenWidth, 0, 0, GameBase.screenWidth, GameBase.screenHeight);
        return rgb;
    }

    /** Counts the pixels near one colour (text is smoothed) inside a rectangle. */
    static int count(int[] rgb, int color, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                int p = rgb[j * GameBase.screenWidth + i];
                boolean near = true;
                for (int shift = 0; shift < 24; shift += 8) {
                    near &= Math.abs((p >> shift & 255) - (color >> shift & 255)) < 64;
                }
                n += near ? 1 : 0;
            }
        }
        return n;
    }
}
