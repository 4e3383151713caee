package sword;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal glyphs laid side by side in one row: digits, labels, panel corners or terrain
 * pictures, each drawn by its index.
 */
public class DigitFont {
    Image image;
    public int glyphWidth;
    public int glyphHeight;

    public DigitFont(Image image, int glyphCount) {
        this.image = image;
        glyphWidth = image.getWidth() / glyphCount;
        glyphHeight = image.getHeight();
    }

    /**
     * Clips to one glyph at (x, y) and shifts the sheet left by glyph widths, as
     * TileLayer.drawTile does for tiles. The clip is left on the glyph.
     */
    public void drawDigit(int glyph, int x, int y, Graphics g) {
        g.setClip(x, y, glyphWidth, glyphHeight);
        g.drawImage(image, x - glyph * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
    }
}
