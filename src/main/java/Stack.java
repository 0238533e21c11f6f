/*
 * MIDlet lifecycle wrapper that builds the BrickCanvas once and keeps a static handle to itself,
 * so quit can end the application from anywhere.
 */
import javax.microedition.midlet.MIDlet;

public class Stack extends MIDlet
{
  static Stack instance = null;
  static BrickCanvas appLogic;
  
  protected void startApp()
  {
    // startApp runs again on resume after a pause, so this guard keeps the canvas from being
    // rebuilt.
    if (instance == null)
    {
      instance = this;
      // init app canvas
      appLogic = new BrickCanvas();
      appLogic.midlet = this;
    }
  }

  public void pauseApp() { notifyPaused(); }

  public void destroyApp(boolean unconditional) { BrickCanvas.persistScores(false); }

  public static void quit()
  {
    instance.notifyDestroyed();
    instance = null;
  }
  
}
