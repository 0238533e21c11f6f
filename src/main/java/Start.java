import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start extends MIDlet{
    public static  Start instance;
    private static GameCanvas worker;


    /**
     * Launches the game thread the first time the app is run.
     */
    public void startApp() {
        // startApp is called again on every resume, so this check keeps a second canvas and game
        // thread from being created.
        if (instance == null) {
            instance = this;
            worker = new GameCanvas();
            GameBase.createCanvas(this);
            new Thread(worker).start();
        }
    }


    /**
     * Called when the app is sent to the background.
     */
    public void pauseApp() {
        GameCanvas.showMenu();
        notifyPaused();
    }

    /*
     * Called when the system or the user kills the application.
     */
    public void destroyApp(boolean conditional) {
        Display.getDisplay(this).setCurrent(null);
        GameCanvas.saveState(false);
    }

}
