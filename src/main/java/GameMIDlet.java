import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. It creates the canvas once and shows it again after a pause; the
 * canvas pauses itself in hideNotify.
 */
public class GameMIDlet extends MIDlet {

  private GameCanvas canvas;

  protected void startApp() {
    if (canvas == null) {
      canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      canvas.startThread();
    } else {
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  protected void pauseApp() {
  }

  /**
   * The canvas is let go before its thread is stopped, so the exitGame call that the ending thread
   * makes finds nothing left to end.
   */
  protected void destroyApp(boolean unconditional) {
    GameCanvas ending = canvas;
    if (ending != null) {
      canvas = null;
      ending.stopThread();
      ending.stopMusic();
    }
  }

  /**
   * Called from the title's exit entry and again by the canvas thread once its loop has stopped;
   * only the first call ends the MIDlet.
   */
  public void exitGame() {
    if (canvas != null) {
      destroyApp(true);
      notifyDestroyed();
    }
  }
}
