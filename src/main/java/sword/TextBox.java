package sword;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.telvodor.GameCanvas;

public class TextBox {

  /**
   * When this is zero, wrap() returns early and leaves lines as they were.
   */
  int maxWidth         = 0;  // if this is zero, disable word wrapping.
  int spacing          = 0;
  int linesPerPage     = 2;
  Vector      lines          = new Vector();
  int color = 0xff0000;



  public TextBox(int maxWidth, int spacing, int linesPerPage) {
    this.linesPerPage = linesPerPage;
    this.maxWidth = maxWidth;
    this.spacing = spacing;
  }



  public void paintLines(int theLine, Graphics g, int x, int y,
                         int verticalGap) {
  	// clip to the whole screen
  	g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    g.setColor(color);
    // Draws at most linesPerPage lines starting at theLine, stopping at the end of the list.
    for (int i = theLine; i < theLine + linesPerPage && i < lines.size();
             i++) {
      g.drawString(lines.elementAt(i).toString(), x, y,
                       Graphics.LEFT | Graphics.TOP);
      // Line height uses the Graphics font, which may differ from the font given to wrap().
      y += g.getFont().getHeight() + verticalGap;
    }
  }



  /**
   * Break a string into lines that fit into maxWidth. A line ends where the
   * next character would overrun the width.
   * @param theText the text to scan through
   * @param theFont the font used to display this text - used for computing
   * width.
   */
  public void wrap(String theText, Font theFont) {
    // if max width is not set, then don't perform word wrapping.
    if (maxWidth == 0) {
      return;
    }

    String nextLine = null;
    int i = 0;
    int j = 0;
    // Earlier lines are dropped before wrapping.
    lines.removeAllElements();

    // Breaks by character, not by word. A character wider than maxWidth on its own leaves j at i,
    // so maxWidth must be at least the widest character or i never advances.
    for (i = 0; i < theText.length(); ) {
      j = i;
      // step j until the next character would overrun the maxWidth.
		while ((j < theText.length()) &&
		       (theFont.substringWidth(theText, i, j - i + 1) <= maxWidth)){
		  j++;    // increment until right before we overrun
		}

      nextLine = theText.substring(i, j);

      lines.addElement(nextLine);
      i = j;
    }
  }

}
