/*
 * Opens the about screen from the main menu with two LEFT presses, checks that each label row
 * shows white text, then leaves with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest
{
  @Test
  public void listsTheLabels() throws Exception
  {
    Phone.start();
    Phone.keys(new int[] {Phone.LEFT, Phone.LEFT, Phone.SELECT});
    assertEquals(7, Phone.getInt("state"));
    // Shift binds looser than minus, so this is (128 - 6 * 14) >> 1 = 22, and the six 14 px rows
    // are centred from y 22.
    int top = 128 - MenuLabels.items.length * 14 >> 1;
    for(int i = 0; i < MenuLabels.items.length; i++)
    {
      assertTrue("row " + i, Phone.shows(0xffffff, 0, top + i * 14, 128, 12));
    }
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(2, Phone.getInt("state"));
  }
}
