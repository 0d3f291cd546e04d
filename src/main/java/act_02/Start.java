/*
 * MIDlet entry point: the first startApp records this MIDlet in the static instance, creates the
 * GameCanvas and makes it current, and destroyApp clears the display before signalling
 * destruction.
 */
package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Start extends MIDlet
{
  public static Start instance = null;
  public GameCanvas canvas = null;
  public Display display = null;
    
  public final void startApp()
  {
    if (canvas == null)
    {
      instance = this;
      canvas = new GameCanvas();
      display = Display.getDisplay(instance);
      display.setCurrent(canvas);
    }
  }
  
  public final void pauseApp()
  {
  }
  
  public final void destroyApp(boolean bln)
  {
    display.setCurrent(null);
    super.notifyDestroyed();
  }
}
