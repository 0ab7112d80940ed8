/*
 * Checks that the game clock does not count time spent in the pause menu or while a Form hides the
 * canvas. A second hiding before any key must not alter the clock, and the first key after a call
 * only unpauses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ResumeTest
{
  @Test
  public void resumesWithoutCountingTheMenuOrThePause() throws Exception
  {
    Phone.start();
    Phone.keys(new int[] {Phone.SELECT, Phone.SELECT});
    Phone.waitFor("state", 3);
    Thread.sleep(1000);
    int clock = Phone.getInt("elapsedTime");
    // The right soft key opens the pause menu, state 10, with the cursor on 9.
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(10, Phone.getInt("state"));
    assertEquals(9, Phone.getInt("menuCursor"));
    Thread.sleep(2500);
    Phone.key(Phone.SELECT);
    assertEquals(3, Phone.getInt("state"));
    Thread.sleep(300);
    // 2.5 s spent in the pause menu add at most one to the clock.
    assertTrue(Phone.getInt("elapsedTime") - clock <= 1);
    // A call hides the canvas and shows it again.
    Display display = Display.getDisplay(Midlet.getInstance());
    display.setCurrent(new Form("call"));
    clock = Phone.getInt("elapsedTime");
    Thread.sleep(2500);
    display.setCurrent(DuckHunterCanvas.getInstance());
    Thread.sleep(300);
    // Showing the canvas again leaves the game paused under its green panel.
    assertEquals(true, Phone.get("gamePaused"));
    assertEquals(0x21a61f, Phone.pixel(40, 64));
    // A second call before any key.
    display.setCurrent(new Form("call"));
    Thread.sleep(300);
    display.setCurrent(DuckHunterCanvas.getInstance());
    Thread.sleep(300);
    assertEquals(clock, Phone.getInt("elapsedTime"));
    int x = Phone.getInt("pointerX");
    // The first key only ends the pause, so the pointer does not move and the clock stays within
    // 1.
    Phone.hold(Phone.RIGHT, 500);
    assertEquals(false, Phone.get("gamePaused"));
    assertEquals(x, Phone.getInt("pointerX"));
    assertTrue(Phone.getInt("elapsedTime") - clock <= 1);
  }
}
