/*
 * Opens the high scores with three LEFT presses, toggles between modes 2 and 3 with the left soft
 * key, then fills each table and calls saveScore to check where a result is inserted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class HighScoresTest
{
  @Test
  public void switchesBetweenTheTwoTablesAndInsertsAtTheRank() throws Exception
  {
    Phone.start();
    Phone.keys(new int[] {Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.SELECT});
    assertEquals(6, Phone.getInt("state"));
    assertEquals(2, Phone.getInt("highscoreMode"));
    int[] title = Phone.screen(0, 0, 128, 12);
    // The left soft key switches the table and redraws its title, and pressing it again brings
    // back the first title.
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(3, Phone.getInt("highscoreMode"));
    assertFalse(Arrays.equals(title, Phone.screen(0, 0, 128, 12)));
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(2, Phone.getInt("highscoreMode"));
    assertArrayEquals(title, Phone.screen(0, 0, 128, 12));
    // Times: the lowest first, a tie goes below. Scores: the highest first. The fifth row drops.
    DuckHunterCanvas canvas = DuckHunterCanvas.getInstance();
    int[] times = (int[]) Phone.get("easyScores");
    System.arraycopy(new int[] {10, 20, 30, 40, 50}, 0, times, 0, 5);
    Phone.set("gameMode", new Integer(2));
    Phone.set("resultScore", new Integer(20));
    // 20 ties with the second row and goes below it at index 2, pushing 50 off the end.
    canvas.saveScore("T");
    assertArrayEquals(new int[] {10, 20, 20, 30, 40}, times);
    assertEquals("T", ((String[]) Phone.get("easyNames"))[2]);
    int[] scores = (int[]) Phone.get("hardScores");
    String[] names = (String[]) Phone.get("hardNames");
    System.arraycopy(new int[] {50, 40, 30, 20, 10}, 0, scores, 0, 5);
    System.arraycopy(new String[] {"A", "B", "C", "D", "E"}, 0, names, 0, 5);
    Phone.set("gameMode", new Integer(3));
    Phone.set("resultScore", new Integer(35));
    // 35 lands between 40 and 30 at index 2, and the names shift with their scores.
    canvas.saveScore("S");
    assertArrayEquals(new int[] {50, 40, 35, 30, 20}, scores);
    assertArrayEquals(new String[] {"A", "B", "S", "C", "D"}, names);
  }
}
