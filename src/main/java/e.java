import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

//------------Plain Canvas, used when no Nokia FullCanvas exists
public class e extends Canvas implements CommandListener, Runnable {

    private Command[] commands;
    public static e instance;
    public static Object[] slots;
    public static int m_SoundID = -1;

    @Override
    public void commandAction(Command cmd, Displayable d) {
        // commands is null until the first paint, so commands arriving before then are ignored.
        if (commands == null) {
            return;
        }

        if (cmd == commands[0]) {
            if (GameBase.current != null) {
                GameBase.current.onKeyPressed(-6);
            }
        }
        if (cmd == commands[1]) {
            if (GameBase.current != null) {
                GameBase.current.onKeyPressed(-7);
            }
        }
    }

    public e() {
        instance = this;
        try {
            // if the Canvas supports FullScreen mode, use it
            Class.forName("javax.microedition.lcdui.game.GameCanvas");
            setFullScreenMode(true);
        } catch (Exception ex) {
        }
    }

    public synchronized void paint(Graphics g) {
        if (GameBase.current == null || g == null) {
            return;
        }

        // Pass the graphics instance
        GameBase.current.paint(g);

        // small Sony Ericsson MIDP 1.0 phones get the soft keys through commands
        // only do this once
        if (commands == null) {
            // The array is created on the first paint even when no commands are added, so this
            // check runs only once. Null elements never match in commandAction.
            commands = new Command[2];

            // Only Sony Ericsson platforms at width 128 or less with a 1.0 profile get commands.
            // Their OK and ITEM commands are delivered as -6 and -7.
            if ((GameBase.platformName != null) && (GameBase.profiles != null) && (GameBase.screenWidth <= 128) && (GameBase.platformName.indexOf("SonyEricsson") > -1) && (GameBase.profiles.indexOf("1.0") > -1)) {
                // Create commands with empty labels
                commands[0] = new Command("", Command.OK, 1);
                commands[1] = new Command("", Command.ITEM, 1);
                addCommand(commands[0]);    // CommandAction is called for this command
                addCommand(commands[1]);    // CommandAction is called for this command

                // set listener
                setCommandListener(this);
            }
        }
    }

    public void keyPressed(int keyCode) {
        if (GameBase.current != null) {
            GameBase.current.onKeyPressed(GameBase.toGameKey(keyCode));
        }
    }

    public void keyReleased(int keyCode) {
        if (GameBase.current != null) {
            GameBase game = GameBase.current;
            GameBase.toGameKey(keyCode);
            game.onKeyReleased();
        }
    }

    public static void selectSlot(int aIndex) {
        if (slots[aIndex] != null && GameBase.soundOn) {
            m_SoundID = aIndex;
        }
    }

    public final void startWorker() {
        // slots is created only once, so any later call does nothing.
        if (slots == null) {
            try {
                slots = new Object[10];
                m_SoundID = -1;
                Thread thread = new Thread(this);
                thread.start();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * The worker: plays the slot that selectSlot recorded and clears it, until the game loop ends.
     */
    public void run() {
        while (!GameCanvas.quitRequested) {
            int id = m_SoundID;
            if (id != -1) {
                m_SoundID = -1;
                try {
                    ((Player) slots[id]).start();
                } catch (Exception ex) {
                }
            }
            try {
                Thread.sleep(20);
            } catch (Exception ex) {
            }
        }
    }
}
