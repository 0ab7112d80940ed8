/*
 * Starts a game with no birds and then checks aiming, firing and reloading. The arrow keys and
 * keypad digits move the pointer, a shot at a placed duck hits it, and the ammo bar shrinks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
  @Test
  public void aimsFiresHitsAndReloads() throws Exception
  {
    Phone.start();
    Phone.keys(new int[] {Phone.SELECT, Phone.SELECT});
    Phone.waitFor("state", 3);
    Phone.noSpawns();
    // Three seconds of RIGHT take the pointer to the right edge, where it stops at 127.
    Phone.hold(Phone.RIGHT, 3000);
    assertEquals(127, Phone.getInt("pointerX"));
    assertEquals(64, Phone.getInt("pointerY"));
    Phone.hold(Phone.DOWN, 1200);
    assertEquals(87, Phone.getInt("pointerY"));
    // '7' moves the pointer only to the left, because y stays at 87.
    Phone.hold('7', 600);
    int moved = 127 - Phone.getInt("pointerX");
    assertTrue(moved > 0 && 87 == Phone.getInt("pointerY"));
    Phone.hold('1', 600);
    // '1' moves up and left by equal amounts.
    assertEquals(127 - Phone.getInt("pointerX") - moved, 87 - Phone.getInt("pointerY"));
    // The ammo bar is 3 px a shot plus 1, drawn up from y 117.
    assertEquals(0xffd700, Phone.pixel(3, 117 - 46));
    Phone.duckUnderCursor();
    // The hit costs one of 15 shots, scores 10 and puts the duck in state 2, in which it falls.
    Phone.key(Phone.SELECT);
    assertEquals(14, Phone.getInt("ammo"));
    assertEquals(10, Phone.getInt("score"));
    short[] duck = ((short[][]) Phone.get("ducks"))[4];
    int y = duck[2];
    assertEquals(2, duck[10]);
    Thread.sleep(300);
    assertTrue(duck[2] > y);
    // 14 shots give a bar 3 * 14 + 1 = 43 px high.
    assertEquals(0xffd700, Phone.pixel(3, 117 - 43));
    assertTrue(Phone.pixel(3, 117 - 44) != 0xffd700);
    for(int i = 0; i < 15; i++)
    {
      // These presses have no releases, and the ammo still runs out.
      Phone.press(Phone.SELECT);
    }
    assertEquals(0, Phone.getInt("ammo"));
    assertEquals(false, Phone.get("hitPending"));
    // '0' reloads to the full 15.
    Phone.key('0');
    assertEquals(15, Phone.getInt("ammo"));
  }
}
