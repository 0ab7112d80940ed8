/*
 * Plays the mode chosen with DOWN and shows that hitting the last duck of a round starts the next.
 * After round 5 the elapsed time becomes the result and the name entry opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTrialTest
{
  @Test
  public void endsRoundsThenTheRankingTimeOpensTheNameEntry() throws Exception
  {
    Phone.start();
    Phone.keys(new int[] {Phone.SELECT, Phone.DOWN, Phone.SELECT});
    Phone.waitFor("state", 3);
    Phone.noSpawns();
    Phone.set("ducksToGo", new Integer(1));
    Phone.duckUnderCursor();
    Phone.key(Phone.SELECT);
    // The hit ends round 1, so round 2 starts with 15 ducks to go.
    assertEquals(2, Phone.getInt("round"));
    assertEquals(15, Phone.getInt("ducksToGo"));
    // The round banner's panel.
    assertEquals(0x21a61f, Phone.pixel(32, 64));
    Thread.sleep(1500);
    // The banner is gone 1.5 s later.
    assertTrue(Phone.pixel(32, 64) != 0x21a61f);
    Phone.set("round", new Integer(5));
    Phone.set("ducksToGo", new Integer(1));
    Phone.duckUnderCursor();
    Phone.key(Phone.SELECT);
    // The last duck of round 5 ends the game, and the name entry shows message 35.
    assertEquals(11, Phone.getInt("state"));
    assertEquals(35, Phone.getInt("messageCode"));
    assertEquals(Phone.getInt("elapsedTime"), Phone.getInt("resultScore"));
    // The result is the elapsed time, which is at least 2 after the waits above.
    assertTrue(Phone.getInt("resultScore") >= 2);
  }
}
