/*
 * Turns sound off on the new game screen, checks the stored option and that the menu music stays
 * silent, then rebuilds the canvas to see it read the option back. Turning sound on again starts
 * the music, and starting a game stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest
{
  /**
   * Reads the state of mainMusic's private Player through reflection.
   */
  private static int music() throws Exception
  {
    Field player = SoundPlayer.class.getDeclaredField("player");
    player.setAccessible(true);
    return ((Player) player.get(DuckHunterCanvas.mainMusic)).getState();
  }

  @Test
  public void togglesStoresAndSilences() throws Exception
  {
    Phone.start();
    Phone.keys(new int[] {Phone.RIGHT, Phone.SELECT});
    assertEquals(4, Phone.getInt("state"));
    int[] option = Phone.screen(0, 56, 128, 16);
    // The left soft key turns sound off, and the option row is redrawn.
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(0, DuckHunterCanvas.soundEnabled);
    assertFalse(Arrays.equals(option, Phone.screen(0, 56, 128, 16)));
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(2, Phone.getInt("state"));
    // With soundEnabled at 0, play() returns early, so the music stays prefetched and does not
    // start.
    assertEquals(Player.PREFETCHED, music());
    // The record holds the game mode, 1, then the sound option, 0.
    DataInputStream settings = Phone.record("SETTINGS");
    assertEquals(1, settings.readInt());
    assertEquals(0, settings.readInt());
    // The next start reads the option.
    DuckHunterCanvas.soundEnabled = 1;
    // A new canvas reads the stored option and overrides the 1 set just above.
    new DuckHunterCanvas();
    assertEquals(0, DuckHunterCanvas.soundEnabled);
    Phone.keys(new int[] {Phone.SELECT, Phone.SELECT});
    assertEquals(1, DuckHunterCanvas.soundEnabled);
    // After the two selects sound is on again and the menu music plays.
    assertEquals(Player.STARTED, music());
    Phone.keys(new int[] {Phone.RIGHT_SOFT, Phone.LEFT, Phone.SELECT, Phone.SELECT});
    Phone.waitFor("state", 3);
    // Starting a game stops the menu music.
    assertEquals(Player.PREFETCHED, music());
  }
}
