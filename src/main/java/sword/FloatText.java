package sword;

import javax.microedition.lcdui.Graphics;

/**
 * One hit effect of the burst on a struck tile: four small wedges that spread out from a point.
 * A negative offsetY delays it, so the three effects of a burst start staggered.
 */
public class FloatText {
    public int x;
    public int y;
    /** Frames since the effect started; below 0 it has not shown yet. */
    public int offsetY = 0;
    public boolean expired = false;

    public FloatText(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** One frame: the wedges move one pixel further out, and the effect ends after 6. */
    public void advance() {
        offsetY++;
        if (offsetY > 6) {
            expired = true;
        }
    }

    public void paint(Graphics g) {
        if (offsetY < 0 || expired) {
            return;
        }
        BattleScreen.paintWedge(g, x + offsetY, y, 0);
        BattleScreen.paintWedge(g, x - offsetY, y, 1);
        BattleScreen.paintWedge(g, x, y + offsetY, 2);
        BattleScreen.paintWedge(g, x, y - offsetY, 3);
    }
}
