/*
 * Drives the help screen and a TextBank directly, checking panel scrolling and where
 * placeMessage() puts the next message. The scrolling test reads TextBank's private scroll through
 * reflection and the yellow arrows on screen. The second test draws with each anchor and traces
 * drawnRight and drawnTop by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.start();
  }

  private static int scroll(TextBank textBank) throws Exception
  {
    java.lang.reflect.Field scroll = TextBank.class.getDeclaredField("scroll");
    scroll.setAccessible(true);
    return scroll.getInt(textBank);
  }

  /**
   * Looks for yellow in a 1 x 5 px strip at the bottom; the checks expect x 57 lit only once
   * scrolled and x 70 only while more lies below.
   */
  private static boolean arrow(int x)
  {
    return Phone.shows(0xffff00, x, 113, 1, 5);
  }

  @Test
  public void scrollsWhileHeldAndStopsAtBothEnds() throws Exception
  {
    Phone.keys(new int[] {Phone.RIGHT, Phone.RIGHT, Phone.SELECT});
    assertEquals(5, Phone.getInt("state"));
    TextBank textBank = (TextBank) Phone.get("textBank");
    assertFalse(arrow(57));
    assertTrue(arrow(70));
    // pressUp clamps at 0, so holding UP at the top leaves the scroll there.
    Phone.hold(Phone.UP, 500);
    assertEquals(0, scroll(textBank));
    Phone.hold(Phone.DOWN, 500);
    assertTrue(scroll(textBank) > 0);
    assertTrue(arrow(57));
    // Near the end, as a long hold would bring it.
    while(textBank.hasDown())
    {
      textBank.pressDown();
    }
    // The loop stops once hasDown() is false, that is, with the scroll at maxScroll().
    int end = scroll(textBank);
    textBank.pressUp();
    textBank.pressUp();
    // Two steps back, then a long hold: pressDown clamps to maxScroll(), so the scroll lands on
    // the same end.
    Phone.hold(Phone.DOWN, 800);
    assertEquals(end, scroll(textBank));
    assertFalse(arrow(70));
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(2, Phone.getInt("state"));
    // Leaving the help screen puts the scroll back to the top.
    assertEquals(0, scroll(textBank));
  }

  @Test
  public void placesTheMessageAfterTheLabelAndKeepsShortTextStill() throws Exception
  {
    TextBank textBank = new TextBank("lng", 0);
    Graphics g = Image.createImage(128, 128).getGraphics();
    // 0, 1 and 8 are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL, the font TextBank draws with.
    Font font = Font.getFont(0, 1, 8);
    int width = textBank.lineWidths[35];
    // Anchor 17 is HCENTER | TOP, so the end is 64 + width - width / 2.
    textBank.draw(35, g, 64, 34, 17);
    textBank.placeMessage();
    assertEquals(64 - width / 2 + width + font.charWidth(' '), textBank.messageX, 1);
    assertEquals(34, textBank.messageY);
    // Anchor 36 is BOTTOM | LEFT, so the top lies one font height above y 126.
    textBank.draw(33, g, 2, 126, 36);
    textBank.placeMessage();
    assertEquals(126 - font.getHeight(), textBank.messageY);
    // Anchor 40 is BOTTOM | RIGHT, so the text ends at x 126 and the message goes a space after
    // it.
    textBank.draw(21, g, 126, 126, 40);
    textBank.placeMessage();
    assertEquals(126 + font.charWidth(' '), textBank.messageX);
    textBank.setLine(13, 13, 3, 0);
    textBank.drawPanel(g, 5, 25, 118, 73);
    // When text 13 fits in the 73 px panel, maxScroll() is zero or less, and pressDown's outer
    // Math.max keeps the scroll at 0.
    textBank.pressDown();
    assertFalse(textBank.hasDown());
    assertFalse(textBank.hasUp());
  }
}
