package sword;

import javax.microedition.lcdui.Graphics;

/**
 * One hit effect of the burst on a struck tile: four small wedges that spread out from a point.
 * A negative age delays it, so the three effects of a burst start staggered.
 */
public class HitBurst {
    public int x;
    public int y;
    /** Frames since the effect started; below 0 it has not shown yet. */
    public int age = 0;
    public boolean expired = false;

    public HitBurst(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** One frame: the wedges move one pixel further out, and the effect ends after 6. */
    public void advance() {
        age++;
        if (age > 6) {
            expired = true;
        }
    }

    public void paint(Graphics g) {
        if (age < 0 || expired) {
            return;
        }
        BattleScreen.paintWedge(g, x + age, y, 0);
        BattleScreen.paintWedge(g, x - age, y, 1);
        BattleScreen.paintWedge(g, x, y + age, 2);
        BattleScreen.paintWedge(g, x, y - age, 3);
    }
}
