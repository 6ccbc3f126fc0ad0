/*
 * Screen whose reset, paint, update and key-press methods all do nothing.
 */
import javax.microedition.lcdui.Graphics;

public class BaseScreen
{
  void reset()
  {
  }

  void paint(Graphics g) {  }

  void update() {  }

  void keyPressed(int keyCode) {  }
}
