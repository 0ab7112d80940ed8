/*
 * Plays the mode chosen with UP and checks the countdown, the bonus reached by a hit and the name
 * entry after time runs out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoreAttackTest
{
  @Test
  public void countsDownGivesTheBonusAndEndsWithTheNameEntry() throws Exception
  {
    Phone.start();
    Phone.keys(new int[] {Phone.SELECT, Phone.UP, Phone.SELECT});
    Phone.waitFor("state", 3);
    Phone.noSpawns();
    Thread.sleep(1200);
    int left = Phone.getInt("elapsedTime");
    // The clock counts down in this mode, so after 1.2 s it reads 116 to 119.
    assertTrue(left + " s", left >= 116 && left < 120);
    Phone.set("score", new Integer(295));
    Phone.duckUnderCursor();
    Phone.key(Phone.SELECT);
    // The hit lifts 295 to 305, and that turns bonusMode on under the green banner.
    assertEquals(305, Phone.getInt("score"));
    assertEquals(true, Phone.get("bonusMode"));
    assertEquals(0x21a61f, Phone.pixel(5, 64));
    Phone.keys(new int[] {Phone.SELECT, Phone.SELECT});
    // Two more shots leave the ammo at 15.
    assertEquals(15, Phone.getInt("ammo"));
    // The bonus ammo bar, 48 px high, once the banner is gone.
    Thread.sleep(1500);
    assertEquals(0x00ffff, Phone.pixel(3, 117 - 48));
    // Running out of round time opens the name entry, state 11, with timeUp set and the score as
    // the message.
    Phone.set("roundTime", new Integer(0));
    Phone.waitFor("state", 11);
    assertEquals(true, Phone.get("timeUp"));
    assertEquals("305", Phone.get("messageText"));
  }
}
