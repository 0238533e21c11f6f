import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public abstract class GameBase {
    // Set on devices reporting one of a few known small total memory sizes
    public static boolean lowMemoryDevice;
    public static boolean samsungDevice;
    public static boolean motorolaDevice;
    public static boolean compactMode;

    // Currently active game instance
    public static GameBase current;

    // instance of the Canvas created at game launch
    public static Canvas canvas;

    public static String platformName;
    public static String profiles;
    public static long totalMemory;

    //sound variable
    public static boolean soundOn;

    //Size of the screen
    public static int screenWidth;
    public static int screenHeight;

    // Graphics object of the canvas
    public static Graphics graphics;

    // Mappings for Soft Keys and Game keys
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int softKey3;

    public GameBase() {
        current = this;

        // check for low memory device
        totalMemory = Runtime.getRuntime().totalMemory();
        // Only these exact totalMemory values count as low memory. On such devices playSound and
        // startEngine do nothing.
        lowMemoryDevice = ((totalMemory == 215040) || (totalMemory == 217088) || (totalMemory == 225280));
    }


    /**
     * Runs once, from the first paint, because the screen size is read from the clip of that
     * paint's Graphics.
     */
    public final void detectDevice() {
        // find out which keys are soft keys
        for (int key = -25; key < 25; key++) {
            try {
                String keyName = keyNameOf(key).toUpperCase();
                if (keyName != null) {
                    if (keyName.indexOf("SOFT") >= 0) {
                        if ((keyName.indexOf("LEFT") >= 0) || (keyName.indexOf("1") >= 0)) {
                            leftSoftKey = key;
                        }

                        if ((keyName.indexOf("RIGHT") >= 0) || (keyName.indexOf("2") >= 0)) {
                            rightSoftKey = key;
                        }

                        if ((keyName.indexOf("3") >= 0)) {
                            softKey3 = key;
                        }
                    }
                }

                // no need to check more keys if we already have both soft keys
                if ((leftSoftKey != 0) && (rightSoftKey != 0)) {
                    break;
                }
            } catch (Exception e) {
            }
        }


        // read some system properties
        platformName = System.getProperty("microedition.platform");
        profiles = System.getProperty("microedition.profiles");

        // take the screen size from the clip of the first Graphics
        if (screenWidth == 0) {
            screenWidth = graphics.getClipWidth();
            screenHeight = graphics.getClipHeight();
        }

        // find out if we're running on a Nokia device
        try {
            // if this class exists, it's a Nokia device
            Class.forName("com.nokia.mid.ui.FullCanvas");

            // Nokia device, so fix the known screen heights

            if (screenWidth == 176) {
                screenHeight = 208;
            }

            if (screenWidth == 128) {
                if ((screenHeight == 115) || (screenHeight == 128)) {
                    screenHeight = 128;
                } else {
                    screenHeight = 160;
                }
            }

            if (screenWidth == 96) {
                screenHeight = 65;
            }

            if (screenWidth == 240) {
                screenHeight = 320;
            }

            if (screenWidth == 208) {
                screenHeight = 208;
            }
        } catch (ClassNotFoundException e1) {

            // not a Nokia, so check for a Siemens
            try {
                // The Siemens, Samsung and Motorola checks run only when the Nokia class is
                // absent. Siemens replaces the scanned soft keys with fixed codes.
                Class.forName("com.siemens.mp.media.Player");

                leftSoftKey = -1;
                rightSoftKey = -4;
                softKey3 = -25;

                if (screenWidth == 101) {
                    screenHeight = 80;
                }
            } catch (ClassNotFoundException e2) {
            }

            // check for a Samsung
            try {
                Class.forName("com.samsung.util.AudioClip");
                samsungDevice = true;

                // Samsung heights snap to set sizes: up to 128 becomes 128, and 129 to 159 becomes
                // 160. From 160 on, only the listed widths are changed.
                if (screenHeight <= 128) {
                    screenHeight = 128;
                } else if (screenHeight < 160) {
                    screenHeight = 160;
                } else if (screenWidth == 176) {
                    screenHeight = 220;
                } else if (screenWidth == 220) {
                    screenHeight = 176;
                } else if (screenWidth == 240) {
                    screenHeight = 320;
                }
            } catch (ClassNotFoundException e2) {
            }

            // Check for a Motorola
            try {
                Class.forName("com.motorola.graphics.j3d.Vector3D");
                motorolaDevice = true;
            } catch (ClassNotFoundException e2) {
            }
        }
    }


    /**
     * Creates the canvas instance and adds it to the supplied
     * <code>MIDlet</code>.
     */

    public static Canvas createCanvas(MIDlet midlet) {
        // create the appropriate Canvas object
        try {
            // first check for a Nokia FullCanvas
            Class.forName("com.nokia.mid.ui.FullCanvas");
            // The canvas class is chosen by whether FullCanvas loads: c if it does, e otherwise.
            // If both fail, canvas stays null and setCurrent receives null.
            canvas = (Canvas) Class.forName("c").newInstance();
        } catch (Exception ex1) {
            try {
                // otherwise fall back to the plain Canvas
                canvas = (Canvas) Class.forName("e").newInstance();
            } catch (Exception ex2) {

            }
        }

        Display.getDisplay(midlet).setCurrent(canvas);

        return canvas;
    }

    public static String keyNameOf(int virtualKeyCode) {
        return canvas.getKeyName(virtualKeyCode);
    }

    /**
     * Soft keys are tested first, so a soft key that also reports a game action always maps to -6,
     * -7 or -23. FIRE, DOWN, UP, LEFT and RIGHT become -5, -2, -1, -3 and -4. Any other code is
     * returned unchanged.
     */
    public static int toGameKey(int keyCode) {
        if(keyCode == leftSoftKey)
            return -6;
        
        if(keyCode == rightSoftKey)
            return -7;

        if(keyCode == softKey3)
            return -23;

        switch(canvas.getGameAction(keyCode)) {
            case Canvas.FIRE:
                 keyCode = -5;
                break;
            case Canvas.DOWN:
                keyCode = -2;
                break;
            case Canvas.UP:
                keyCode = -1;
                break;
            case Canvas.LEFT:
                keyCode = -3;
                break;
            case Canvas.RIGHT:
                keyCode = -4;
                break;
            default:
                break;

        }
        return keyCode;
    }


    /**
     * Handler for key presses
     */
    public void onKeyPressed(int key) {
        // overridden by sub-classes
    }


    /**
     * Handler for key releases
     */
    public void onKeyReleased() {
        // overridden by sub-classes
    }

    /**
     * Responsible for passing the <code>Graphics</code> onto sub classes once it's available
     */
    public final void paint(Graphics g) {
        // The first paint only stores its Graphics and runs detectDevice; nothing is rendered.
        // render is called from the second paint on.
        if (graphics == null) {
            graphics = g;
            detectDevice();
        } else {

            render(g);
        }

    }

    /**
     * Should be overridden by subclasses
     */
    public void render(Graphics g) {
        // overridden by sub-classes
    }

    /**
     * Must be called to refresh the screen.
     * Calls the Canvas object's <code>repaint()</code> method. Note, that calling this method doesn't
     * generate a paint event immediately, use <code>Canvas.serviceRepaints()</code>
     * to generate the paint event immediately.
     */
    public static void repaint() {
        canvas.repaint();
    }

    /**
     * One frame: repaints the canvas and services the repaint now.
     */
    public static void refreshScreen() {
        repaint();
        canvas.serviceRepaints();
    }

    public static void playSound(int index) {
        // Only records the slot. The slot must be loaded and sound must be on.
        if (!lowMemoryDevice) {
            e.selectSlot(index);
        }
    }

    public static void releaseSlot(int index) {
        e.slots[index] = null;
    }
    
    public static void startEngine(int id, String enginePath, int splashImg) {
        if (lowMemoryDevice) {
            return;
        }
        // e is built once, then its worker is started. Slot id gets a prefetched player for the
        // resource that enginePath names. splashImg is not used here.
        if (e.instance == null) {
            try {
                e.instance = new e();
            } catch (Exception e) {
            }
        }
        e.instance.startWorker();
        try {
            Player player = Manager.createPlayer(GameBase.class.getResourceAsStream("/" + enginePath), "audio/midi");
            player.realize();
            player.prefetch();
            e.slots[id] = player;
        } catch (Exception ex) {
        }
    }
}
