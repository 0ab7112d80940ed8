import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound of the game on the phone's Mobile Media API: the menu music, looping, or one of the
 * nine effects, kept in its slot so that stopAll reaches it.
 */
public final class SoundPlayer
{
  /**
   * Each music constructor replaces this, so stopAll reaches only the last music made.
   */
  private static SoundPlayer music = null;
  /**
   * Slots 0 to 8; another slot throws in the constructor, and a new effect in a used slot replaces
   * the old one for stopAll.
   */
  private static final SoundPlayer[] effects = new SoundPlayer[9];
  private Player player;

  public SoundPlayer(String path)
  {
    player = createPlayer(path, "audio/midi");
    if(player != null)
    {
      // -1 loops the music without end.
      player.setLoopCount(-1);
    }
    music = this;
  }

  public SoundPlayer(String path, int slot)
  {
    player = createPlayer(path, "audio/amr");
    effects[slot] = this;
  }

  /**
   * Returns null when the phone cannot make the sound.
   */
  private static Player createPlayer(String path, String type)
  {
    try
    {
      Player player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(path), type);
      if(player == null)
      {
        System.out.println("no player for " + path);
        return null;
      }
      // Realizing and prefetching here lets the first play() start without a loading delay.
      player.realize();
      player.prefetch();
      return player;
    } catch(Exception e)
    {
      System.out.println(e.toString());
      e.printStackTrace();
    }
    return null;
  }

  /**
   * The music starts only when it is not playing already; an effect plays from its start. A
   * sound that fails to play is dropped.
   */
  public final void play()
  {
    if(DuckHunterCanvas.soundEnabled == 0 || player == null)
    {
      return;
    }
    try
    {
      if(this == music)
      {
        if(player.getState() != Player.STARTED)
        {
          player.start();
        }
        return;
      }
      // Stopping and rewinding makes a repeat restart an effect that is still playing.
      player.stop();
      player.setMediaTime(0L);
      player.start();
    } catch(Exception e)
    {
      System.out.println(e.toString());
      e.printStackTrace();
      // With a null player, later play() and stop() calls do nothing.
      player = null;
    }
  }

  private final void stop()
  {
    try
    {
      if(player != null)
      {
        player.stop();
      }
    } catch(Exception e)
    {
      System.out.println(e.toString());
      e.printStackTrace();
    }
  }

  public static final void stopAll()
  {
    if(music != null)
    {
      music.stop();
    }
    for(int i = 0; i < 9; i++)
    {
      if(effects[i] != null)
      {
        effects[i].stop();
      }
    }
  }
}
