/*
 * Times the logo screen from launch until the main menu appears and checks both background colours
 * and that the menu music has started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest
{
  @Test
  public void showsTheLogoThenTheMenuWithItsMusic() throws Exception
  {
    long start = System.currentTimeMillis();
    Phone.launch();
    Phone.waitFor("state", 1);
    Thread.sleep(500);
    // The logo's background colour at the screen centre.
    assertEquals(0x203080, Phone.pixel(64, 64));
    Phone.waitFor("state", 2);
    long shown = System.currentTimeMillis() - start;
    // The logo stays between 2 and 6 s before the menu.
    assertTrue(shown + " ms", shown > 2000 && shown < 6000);
    Thread.sleep(300);
    // The menu's background colour.
    assertEquals(0x603090, Phone.pixel(64, 64));
    java.lang.reflect.Field player = SoundPlayer.class.getDeclaredField("player");
    player.setAccessible(true);
    assertEquals(Player.STARTED, ((Player) player.get(DuckHunterCanvas.mainMusic)).getState());
  }
}
