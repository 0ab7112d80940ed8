import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the game's canvas and ends the game.
 */
public final class Midlet extends MIDlet
{
  /**
   * Set by the constructor, so null until the phone has built the MIDlet.
   */
  private static Midlet instance = null;
  // Ends the canvas's run loop.
  public static boolean exitRequested = false;

  public Midlet()
  {
    instance = this;
  }

  public static final Midlet getInstance()
  {
    return instance;
  }

  protected final void startApp()
  {
    Display.getDisplay(this).setCurrent(DuckHunterCanvas.getInstance());
  }

  protected final void pauseApp()
  {
  }

  protected final void destroyApp(boolean unconditional)
  {
    SoundPlayer.stopAll();
    // destroyApp can come without exit(), so the run loop's flag is set here too.
    exitRequested = true;
  }

  public final void exit()
  {
    // notifyDestroyed does not lead to destroyApp, so the flag is set first.
    exitRequested = true;
    notifyDestroyed();
  }
}
