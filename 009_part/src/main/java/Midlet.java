/*
 * Creates one screen on the first start and makes it the current display, then shows that same
 * instance again on every later resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends
MIDlet {

  private a screen;
  
  public void startApp() {
        if (screen == null) {
            screen = new a(this);
            Display.getDisplay(this).setCurrent(screen);
            // Runs once per MIDlet instance, after the screen is already current.
            screen.m();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
  }

  public void pauseApp() {
      if (screen != null){
          screen.h();
      }
      notifyPaused();
  }
  
  public void destroyApp(boolean unconditional) {
  }
}
