/*
 * Nokia full-screen canvas: paint and key events go to GameBase.current, with key codes mapped by
 * GameBase.toGameKey; createCanvas loads it by name only when FullCanvas exists.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

//----------Nokia FullCanvas
public class c  extends FullCanvas{

      public void paint(Graphics g) {
        if (GameBase.current != null) {
            GameBase.current.paint(g);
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
}
