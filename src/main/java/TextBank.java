import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's texts, read from the UTF-8 resource "/" + name + language, text N on line N, and
 * drawn in white in the small bold system font. It also holds the scrolling text panel.
 */
public final class TextBank
{
  public int lineCount = 0;
  // Width in pixels of each text.
  public int[] lineWidths;
  // The place just after the text drawn last, set by placeMessage().
  public int messageX = 0;
  public int messageY = 0;
  private String[] lines;
  /**
   * lineWidths and the wrapping both measure with this font, so they hold only for text drawn in
   * it.
   */
  private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private int drawnRight = 0;
  private int drawnTop = 0;
  // The panel: its texts, scroll step and colour, and the wrapped lines for the last width drawn.
  private int firstLine = 0;
  private int lastLine = -1;
  private int scrollStep = 1;
  private int panelColor = 0;
  private Vector wrappedLines = null;
  private int wrapWidth = -1;
  private int panelHeight = 0;
  private int scroll = 0;

  public TextBank(String name, int language)
  {
    Vector texts = new Vector();
    try
    {
      // E.g. name "lng" and language 0 read the resource "/lng0".
      InputStream stream = getClass().getResourceAsStream("/" + name + language);
      InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
      StringBuffer text = new StringBuffer();
      int c;
      while((c = reader.read()) != -1)
      {
        // '\n' ends a text and '\r' is dropped, so LF and CRLF files give the same texts.
        if(c == '\n')
        {
          texts.addElement(text.toString());
          text.setLength(0);
        } else if(c != '\r')
        {
          text.append((char) c);
        }
      }
      if(text.length() > 0)
      {
        texts.addElement(text.toString());
      }
      reader.close();
    } catch(Exception e)
    {
      System.out.println(e.toString());
      e.printStackTrace();
    }
    // On a read error the texts read so far are kept; with none, lineCount is 0 and any draw
    // throws.
    lineCount = texts.size();
    lines = new String[lineCount];
    lineWidths = new int[lineCount];
    for(int i = 0; i < lineCount; i++)
    {
      lines[i] = (String) texts.elementAt(i);
      lineWidths[i] = font.stringWidth(lines[i]);
    }
  }

  /**
   * Draws the text at (x, y) with the anchor of Graphics and remembers where it ends.
   */
  public final void draw(int text, Graphics g, int x, int y, int anchor)
  {
    g.setColor(16777215);
    g.setFont(font);
    g.drawString(lines[text], x, y, anchor);
    // E.g. width 40 at x 64 with HCENTER ends at 64 + 40 - 20 = 84.
    drawnRight = x + lineWidths[text];
    if((anchor & Graphics.HCENTER) != 0)
    {
      // An odd width rounds the half down: width 41 ends at x + 21.
      drawnRight -= lineWidths[text] >> 1;
    } else if((anchor & Graphics.RIGHT) != 0)
    {
      drawnRight -= lineWidths[text];
    }
    drawnTop = y;
    // Only BOTTOM moves the top; any other vertical anchor counts as TOP.
    if((anchor & Graphics.BOTTOM) != 0)
    {
      drawnTop -= font.getHeight();
    }
  }

  /**
   * The next message goes on the top line of the text drawn last, a space after its end.
   */
  public final void placeMessage()
  {
    messageX = drawnRight + font.charWidth(' ');
    messageY = drawnTop;
  }

  public final void drawRound(Graphics g, int round)
  {
    g.setColor(16777215);
    g.setFont(font);
    g.drawString("" + round, messageX, messageY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Picks the texts first to last for the panel, the scroll step in pixels and the panel colour.
   */
  public final void setLine(int first, int last, int step, int color)
  {
    firstLine = first;
    lastLine = last;
    scrollStep = step;
    panelColor = color;
    // Dropping the wrap makes the next drawPanel wrap the new texts.
    wrappedLines = null;
  }

  /**
   * Fills the panel and draws its texts word-wrapped to its width, each text on a new line,
   * moved up by the scroll and clipped to the panel.
   */
  public final void drawPanel(Graphics g, int x, int y, int w, int h)
  {
    // Wrapping is redone only when the texts or the width change, not every frame.
    if(wrappedLines == null || wrapWidth != w)
    {
      wrapLines(w);
    }
    // maxScroll uses this height, so hasDown and pressDown hold only after a drawPanel.
    panelHeight = h;
    g.setClip(x, y, w, h);
    g.setColor(panelColor);
    g.fillRect(x, y, w, h);
    g.setColor(16777215);
    g.setFont(font);
    for(int i = 0; i < wrappedLines.size(); i++)
    {
      g.drawString((String) wrappedLines.elementAt(i), x, y - scroll + i * font.getHeight(),
        Graphics.TOP | Graphics.LEFT);
    }
    // The clip goes back to the whole 128 by 128 screen, not to the clip before the call.
    g.setClip(0, 0, 128, 128);
  }

  private final void wrapLines(int width)
  {
    wrappedLines = new Vector();
    wrapWidth = width;
    for(int i = firstLine; i <= lastLine; i++)
    {
      String text = lines[i];
      StringBuffer line = new StringBuffer();
      int start = 0;
      // <= makes an empty text give one empty line; a trailing space or two spaces in a row give
      // an empty word.
      while(start <= text.length())
      {
        int end = text.indexOf(' ', start);
        if(end == -1)
        {
          end = text.length();
        }
        String word = text.substring(start, end);
        // A word wider than the panel still goes alone on its own line, unbroken.
        if(line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width)
        {
          wrappedLines.addElement(line.toString());
          line.setLength(0);
        }
        if(line.length() > 0)
        {
          line.append(' ');
        }
        line.append(word);
        start = end + 1;
      }
      // Each text ends its own line, so the next text starts on a new one.
      wrappedLines.addElement(line.toString());
    }
  }

  private final int maxScroll()
  {
    return wrappedLines.size() * font.getHeight() - panelHeight;
  }

  public final boolean hasUp()
  {
    return scroll > 0;
  }

  public final boolean hasDown()
  {
    return scroll < maxScroll();
  }

  public final void pressUp()
  {
    scroll = Math.max(scroll - scrollStep, 0);
  }

  public final void pressDown()
  {
    // The outer max keeps the scroll at 0 when maxScroll is negative.
    scroll = Math.max(Math.min(scroll + scrollStep, maxScroll()), 0);
  }

  /**
   * Puts the scroll back to the top.
   */
  public final void resetScroll()
  {
    scroll = 0;
  }
}
