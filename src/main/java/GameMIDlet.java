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

  protected void destroyApp(boolean unconditional) {
    if (canvas != null) {
      canvas.stopThread();
      canvas.stopMusic();
    }
  }

  /**
   * Called from the title's exit entry and again by the canvas thread once its loop has stopped.
   */
  public void exitGame() {
    destroyApp(true);
    notifyDestroyed();
  }
}
