import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs the MIDlet in MicroEmulator's Headless runner and works it as a player does.
 */
public final class Phone
{
  /**
   * Key codes as the emulator passes the soft keys, select and arrows; digits are passed as their
   * characters.
   */
  public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3,
    RIGHT = -4;

  private static DuckHunterCanvas canvas = null;

  /**
   * Starts the MIDlet and waits for its canvas to be shown.
   */
  public static void launch() throws Exception
  {
    // --usesystemclassloader lets the tests reach the same classes and statics as the MIDlet.
    Headless.main(new String[] {"--usesystemclassloader", "Midlet"});
    // Up to 100 tries 50 ms apart; a canvas found by an earlier test in the same JVM is kept, so
    // later launches do not wait.
    for(int i = 0; i < 100 && canvas == null; i++)
    {
      Object shown = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
      if(shown instanceof DuckHunterCanvas)
      {
        canvas = (DuckHunterCanvas) shown;
      }
      Thread.sleep(50);
    }
  }

  /**
   * Starts the MIDlet and waits for the main menu to take keys.
   */
  public static void start() throws Exception
  {
    launch();
    waitFor("state", 2);
    waitFor("skipNextPaint", false);
  }

  public static void press(int key) throws Exception
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    // 100 ms lets the canvas handle one key event before the next.
    Thread.sleep(100);
  }

  public static void release(int key) throws Exception
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    Thread.sleep(100);
  }

  /**
   * Presses and releases each key, then waits for the frames.
   */
  public static void keys(int[] keys) throws Exception
  {
    for(int i = 0; i < keys.length; i++)
    {
      press(keys[i]);
      release(keys[i]);
    }
    Thread.sleep(200);
  }

  public static void key(int key) throws Exception
  {
    keys(new int[] {key});
  }

  public static Object get(String name) throws Exception
  {
    return field(name).get(canvas);
  }

  public static int getInt(String name) throws Exception
  {
    // Only for int fields; any other type throws ClassCastException.
    return ((Integer) get(name)).intValue();
  }

  public static void set(String name, Object value) throws Exception
  {
    field(name).set(canvas, value);
  }

  private static Field field(String name) throws Exception
  {
    // Only fields declared in DuckHunterCanvas itself, not inherited ones.
    Field field = DuckHunterCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  public static void waitFor(String name, Object value) throws Exception
  {
    // Polls every 100 ms for about 10 s and compares with equals, so an Integer matches only an
    // Integer.
    for(int i = 0; i < 100 && !value.equals(get(name)); i++)
    {
      Thread.sleep(100);
    }
    if(!value.equals(get(name)))
    {
      throw new AssertionError(name + " is " + get(name) + ", not " + value);
    }
  }

  /**
   * The colours of a part of the screen, as the phone last painted it.
   */
  public static int[] screen(int x, int y, int w, int h)
  {
    Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    int[] rgb = new int[w * h];
    screen.getRGB(rgb, 0, w, x, y, w, h);
    for(int i = 0; i < rgb.length; i++)
    {
      // Drops the alpha byte so colours compare as 0xRRGGBB.
      rgb[i] &= 0xffffff;
    }
    return rgb;
  }

  public static boolean shows(int color, int x, int y, int w, int h)
  {
    int[] rgb = screen(x, y, w, h);
    for(int i = 0; i < rgb.length; i++)
    {
      if(rgb[i] == color)
      {
        return true;
      }
    }
    return false;
  }

  public static int pixel(int x, int y)
  {
    return screen(x, y, 1, 1)[0];
  }

  /**
   * Holds the key down for the given time.
   */
  public static void hold(int key, int millis) throws Exception
  {
    press(key);
    Thread.sleep(millis);
    release(key);
  }

  /**
   * Whether the canvas's run loop is still going.
   */
  public static boolean loopRunning()
  {
    // Looks for a thread whose stack is in DuckHunterCanvas.run, not at a flag.
    java.util.Iterator threads = Thread.getAllStackTraces().values().iterator();
    while(threads.hasNext())
    {
      StackTraceElement[] stack = (StackTraceElement[]) threads.next();
      for(int i = 0; i < stack.length; i++)
      {
        if(stack[i].getClassName().equals("DuckHunterCanvas") && stack[i].getMethodName().equals("run"))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Keeps every bird away: all inactive, none drawn to spawn.
   */
  public static void noSpawns() throws Exception
  {
    short[][] ducks = (short[][]) get("ducks");
    for(int i = 0; i < ducks.length; i++)
    {
      ducks[i][8] = 0;
      ducks[i][10] = 3;
    }
  }

  /**
   * Places a small duck, still, with its centre under the cursor.
   */
  public static void duckUnderCursor() throws Exception
  {
    short[][] ducks = (short[][]) get("ducks");
    short[] duck = ducks[4];
    duck[1] = (short) (getInt("pointerX") - 12);
    duck[2] = (short) (getInt("pointerY") - 10);
    duck[3] = 25;
    duck[4] = 20;
    duck[6] = 0;
    duck[7] = 0;
    duck[11] = 18;
    duck[12] = 19;
    duck[13] = 3;
    duck[10] = 1;
  }

  /**
   * Record 1 of the store, to be read as the game wrote it.
   */
  public static DataInputStream record(String store) throws Exception
  {
    // false: a store the game never wrote throws instead of being created empty.
    RecordStore recordStore = RecordStore.openRecordStore(store, false);
    // Record IDs start at 1, so this is the first record added.
    byte[] data = recordStore.getRecord(1);
    recordStore.closeRecordStore();
    return new DataInputStream(new ByteArrayInputStream(data));
  }
}
