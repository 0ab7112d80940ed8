/*
 * Opens the new game screen, checks that the mode selection wraps, starts a game in mode 2 and
 * reads the stored SETTINGS record.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class NewGameTest
{
  @Test
  public void choosesTheModeAndStoresIt() throws Exception
  {
    Phone.start();
    Phone.key(Phone.SELECT);
    assertEquals(4, Phone.getInt("state"));
    // From the first selection, DOWN gives 2, 3 and then wraps to 1.
    int[] downs = {2, 3, 1};
    for(int i = 0; i < 3; i++)
    {
      Phone.key(Phone.DOWN);
      assertEquals(downs[i], Phone.getInt("menuSelection"));
    }
    // From 1, UP wraps to 3 and then goes to 2.
    Phone.keys(new int[] {Phone.UP, Phone.UP});
    assertEquals(2, Phone.getInt("menuSelection"));
    // The highlight box's top line sits 17 px lower for each row.
    assertEquals(0xfff200, Phone.pixel(64, 57));
    Phone.key(Phone.SELECT);
    Phone.waitFor("state", 3);
    assertEquals(2, Phone.getInt("gameMode"));
    // The record holds the game mode first, then the sound option, which is still on.
    DataInputStream settings = Phone.record("SETTINGS");
    assertEquals(2, settings.readInt());
    assertEquals(1, settings.readInt());
    Thread.sleep(300);
    assertEquals(0x80c0ff, Phone.pixel(64, 10));
  }
}
