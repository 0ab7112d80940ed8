import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class NameEntryTest
{
  private static String typed() throws Exception
  {
    // Gives the frames time to show the last key before the name is read.
    Thread.sleep(700);
    return Phone.get("typedName").toString();
  }

  @Test
  public void entersTheNameAndStoresTheTable() throws Exception
  {
    Phone.start();
    // The same keys as ScoreAttackTest, the mode whose table is highscoreMode 3.
    Phone.keys(new int[] {Phone.SELECT, Phone.UP, Phone.SELECT});
    Phone.waitFor("state", 3);
    Phone.set("score", new Integer(50));
    // roundTime 0 ends the game at once with a score of 50.
    Phone.set("roundTime", new Integer(0));
    Phone.waitFor("state", 11);
    Phone.waitFor("skipNextPaint", false);
    // A key's letters cycle and wrap; 0 is a space at once; another key commits the letter.
    Phone.keys(new int[] {'2', '2', '2', '2'});
    // Four presses of 2 come back to A, so the key cycles three letters.
    assertEquals("A", typed());
    Phone.keys(new int[] {'0', '2', '3'});
    assertEquals("A AD", typed());
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals("A A", typed());
    // DELETE takes the letter still being chosen.
    Phone.keys(new int[] {'3', Phone.RIGHT_SOFT});
    assertEquals("A A", typed());
    // No more than 8 letters.
    Phone.keys(new int[] {'2', '3', '2', '3', '2', '3', '2'});
    // "A A" plus five letters makes 8; the last two presses are ignored.
    assertEquals("A AADADA", typed());
    // OK takes the letter still being chosen.
    Phone.keys(new int[] {Phone.RIGHT_SOFT, '9', Phone.LEFT_SOFT});
    assertEquals(6, Phone.getInt("state"));
    assertEquals(3, Phone.getInt("highscoreMode"));
    // Rank 0: 50 tops the table.
    assertEquals(0, Phone.getInt("rankIndex"));
    // The new row is drawn in yellow, the next in white.
    assertTrue(Phone.shows(0xfff200, 0, 27, 128, 10));
    assertFalse(Phone.shows(0xfff200, 0, 45, 128, 10));
    Phone.key(Phone.RIGHT_SOFT);
    // Record 1 of HIGHSCORES_TT starts with the top name, then its score.
    DataInputStream table = Phone.record("HIGHSCORES_TT");
    assertEquals("A AADADW", table.readUTF());
    assertEquals(50, table.readInt());
    // As at the next start: the defaults, then the table read on opening the high scores.
    ((String[]) Phone.get("hardNames"))[0] = "";
    Phone.set("hardScoresLoaded", Boolean.FALSE);
    Phone.key(Phone.SELECT);
    assertEquals(6, Phone.getInt("state"));
    assertEquals("A AADADW", ((String[]) Phone.get("hardNames"))[0]);
  }
}
