/*
 * Steps the main menu cursor right through all six entries, checking that the bottom bar changes
 * each time, then wraps left and chooses the last entry, which ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest
{
  @Test
  public void cyclesItsSixEntriesAndExits() throws Exception
  {
    Phone.start();
    int[] bar = Phone.screen(0, 117, 128, 11);
    for(int i = 1; i <= 6; i++)
    {
      Phone.key(Phone.RIGHT);
      // The cursor runs 4 to 8 and wraps to 3: 3 + i % 6 gives 4, 5, 6, 7, 8 and then 3 at i = 6.
      assertEquals(3 + i % 6, Phone.getInt("menuCursor"));
      int[] next = Phone.screen(0, 117, 128, 11);
      assertFalse(Arrays.equals(bar, next));
      bar = next;
    }
    Phone.key(Phone.LEFT);
    assertEquals(8, Phone.getInt("menuCursor"));
    assertTrue(Phone.loopRunning());
    Phone.key(Phone.SELECT);
    // Gives the run loop time to see exitRequested and return.
    Thread.sleep(300);
    assertTrue(Midlet.exitRequested);
    assertFalse(Phone.loopRunning());
  }
}
