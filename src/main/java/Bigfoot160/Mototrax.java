/*
 * MIDlet that shows a MotoCanvas when started; pausing and destroying do nothing.
 */
package Bigfoot160;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mototrax extends MIDlet
{
  public final void startApp()
  {
    // Runs again on each resume, so each resume builds a new canvas.
    Display.getDisplay(this).setCurrent(new MotoCanvas(this));
  }

  public final void pauseApp()
  {
  }

  public final void destroyApp(boolean unconditional) {
  }
}
