// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics
{
  public static final int FLIP_HORIZONTAL = 8192;
  private final Graphics graphics;

  DirectGraphics(Graphics graphics)
  {
    this.graphics = graphics;
  }

  // Draws the whole image at (x, y), mirrored left to right when asked.
  public void drawImage(Image image, int x, int y, int anchor, int manipulation)
  {
    int transform = Sprite.TRANS_NONE;
    // This stub applies only the horizontal flip; the Nokia API also applies vertical flips and
    // rotations.
    if((manipulation & FLIP_HORIZONTAL) != 0)
    {
      transform = Sprite.TRANS_MIRROR;
    }
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }
}
