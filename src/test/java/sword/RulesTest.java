package sword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.telvodor.GameCanvas;
import app.telvodor.TileLayer;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The rules of play, on map 0 after its script: the hero (unit 0) at (1,8), two kind-9
 * foes (units 1, 2) and a kind-10 foe (unit 3); a hill at (3,4), water at (7,1)-(7,3).
 */
public class RulesTest {
    static Unit unit(int i) {
        return TurnTest.unit(i);
    }

    static byte[][] reach(BattleScreen s, Unit u) {
        s.fillMoveGrid((byte) 0);
        u.computeReach(s.moveGrid);
        return s.moveGrid;
    }

    /** A move keeps range - 1 steps; a hill takes all moves but one; water and units block; fliers pass. */
    @Test
    public void reachAndPaths() throws Exception {
        BattleScreen s = Play.newGame();
        Unit hero = Play.at(0, 3, 5);
        byte[][] grid = reach(s, hero);
        assertEquals(3, grid[5][3]);
        assertEquals(1, grid[5][1]);
        assertEquals(0, grid[5][0]);
        assertEquals(1, grid[4][3]);
        assertEquals(0, grid[3][3]);
        Vector path = hero.buildPath(3, 5, 1, 5);
        assertEquals(3, path.size());
        assertArrayEquals(new byte[] {3, 5}, (byte[]) path.firstElement());
        assertArrayEquals(new byte[] {2, 5}, (byte[]) path.elementAt(1));
        assertArrayEquals(new byte[] {1, 5}, (byte[]) path.lastElement());
        Play.at(3, 3, 4);
        assertEquals(0, reach(s, hero)[4][3]);

        Unit foe = Play.at(1, 6, 2);
        Play.at(2, 5, 2);
        grid = reach(s, foe);
        assertEquals(0, grid[2][7]);
        assertEquals(0, grid[2][5]);
        assertTrue(grid[1][6] > 0);
        Unit flier = Unit.create((byte) 7, (byte) 0, (byte) 6, (byte) 3);
        assertEquals(1, flier.stepCost(7, 3, 4));
        assertEquals(1000, foe.stepCost(7, 3, 4));
        assertEquals(1000, foe.stepCost(-1, 3, 4));
    }

    /** Single cell, line and area attacks, the cells they may strike from, and heal targets. */
    @Test
    public void attackAndHealTargets() throws Exception {
        BattleScreen s = Play.newGame();
        Unit a = Play.at(1, 4, 4);
        Unit b = Play.at(2, 4, 5);
        Unit lancer = Unit.create((byte) 6, (byte) 0, (byte) 4, (byte) 3);
        assertEquals(2, lancer.attackTargets(4, 4, 4, 3).length);
        assertEquals(1, lancer.attackTargets(4, 5, 4, 3).length);
        Unit sword = Unit.create((byte) 1, (byte) 0, (byte) 3, (byte) 4);
        assertArrayEquals(new Unit[] {a}, sword.attackTargets(4, 4, 3, 4));
        assertEquals(0, sword.attackTargets(3, 3, 3, 4).length);
        Unit catapult = Unit.create((byte) 4, (byte) 0, (byte) 0, (byte) 0);
        assertEquals(2, catapult.attackTargets(4, 5, 0, 0).length);
        assertEquals(1, catapult.attackTargets(5, 5, 0, 0).length);
        byte[][] cells = sword.rangeCells(3, 4);
        assertEquals(1, cells.length);
        assertArrayEquals(new byte[] {4, 4}, cells[0]);
        Unit healer = Unit.create((byte) 5, (byte) 0, (byte) 2, (byte) 4);
        assertArrayEquals(new Unit[] {sword}, healer.adjacentUnits(2, 4));
        assertArrayEquals(new Unit[] {b}, a.adjacentUnits(4, 4));
    }

    /** Damage follows attack, defence and health, at least 5; damage dealt raises the level. */
    @Test
    public void damageAndLevels() throws Exception {
        BattleScreen s = Play.newGame();
        Unit hero = unit(0);
        Unit foe = unit(1);
        assertEquals(24, BattleView.damage(hero, foe));
        assertEquals(13, BattleView.damage(foe, hero));
        foe.health = 10;
        assertEquals(5, BattleView.damage(foe, hero));
        s.addDamage(hero, 49);
        assertEquals(0, hero.level);
        s.addDamage(hero, 1);
        assertEquals(1, hero.level);
        s.addDamage(hero, 150);
        assertEquals(4, hero.level);
        Unit leader = Unit.create((byte) 8, (byte) 1, (byte) 9, (byte) 9);
        s.addDamage(leader, 300);
        assertEquals(0, leader.experience);
        assertEquals(0, leader.level);
    }

    /** Only neutral or enemy special tiles are taken; income goes to owners once a round. */
    @Test
    public void captureAndIncome() throws Exception {
        BattleScreen s = Play.newGame();
        assertTrue(s.isSpecialAvailable(5, 5));
        assertFalse(s.isSpecialAvailable(4, 4));
        s.captureTile(5, 5);
        assertFalse(s.isSpecialAvailable(5, 5));
        for (int i = 0; i < 4; i++) unit(i).state = 2;
        s.endTurn();
        assertEquals(1000, s.funds[0]);
        s.endTurn();
        assertEquals(1030, s.funds[0]);
        assertEquals(1000, s.funds[1]);
        assertEquals(1, s.turn);
    }

    /** The free tile by a base skips units, special tiles and impassable ground, ring by ring. */
    @Test
    public void freeTilesAroundTheBase() throws Exception {
        BattleScreen s = Play.newGame();
        assertArrayEquals(new byte[] {1, 7}, s.findFreeTile());
        Unit.create((byte) 1, (byte) 0, (byte) 1, (byte) 7);
        Unit.create((byte) 1, (byte) 0, (byte) 0, (byte) 8);
        Unit.create((byte) 1, (byte) 0, (byte) 2, (byte) 8);
        Unit.create((byte) 1, (byte) 0, (byte) 1, (byte) 9);
        assertArrayEquals(new byte[] {1, 6}, s.findFreeTile());
    }

    /**
     * The computer side attacks a hurt unit it can reach (a full-health one scores no more than
     * standing next to it, and kinds 9 and 10 prefer a special tile not their own), recruits and
     * pays.
     */
    @Test
    public void computerChoosesItsMoves() throws Exception {
        BattleScreen s = Play.newGame();
        Unit hero = Play.at(0, 6, 7);
        hero.health = 90;
        s.currentSide = 1;
        s.captureTile(5, 5);
        AiPlayer ai = s.aiController;
        ai.runStateMachine();
        assertSame(unit(1), s.selectedUnit);
        assertSame(hero, ai.targetUnit);
        assertEquals(1, Math.abs(ai.target[0] - 6) + Math.abs(ai.target[1] - 7));
        assertArrayEquals(new byte[] {6, 7}, ai.pathTarget);
        Play.until(() -> s.mode == 2, 200);
        Play.until(() -> s.mode == 1, 400);
        assertTrue(hero.health < 90);

        s.mapId = 1;
        s.recruited[1] = false;
        s.basePositions[1][0] = 8;
        s.basePositions[1][1] = 1;
        int before = BattleScreen.units.size();
        ai.state = 0;
        ai.runStateMachine();
        Unit recruit = (Unit) BattleScreen.units.lastElement();
        assertEquals(before + 1, BattleScreen.units.size());
        assertEquals(9, recruit.kind);
        assertEquals(900, s.funds[1]);
        assertTrue(s.recruited[1]);
    }

    /** A holding unit stays on its cell; a strategy rule moves its group once the condition holds. */
    @Test
    public void strategyRulesSwitchGroups() throws Exception {
        BattleScreen s = Play.newGame();
        s.currentSide = 1;
        AiPlayer ai = s.aiController;
        Unit holder = unit(3);
        unit(1).state = unit(2).state = 2;
        ai.runStateMachine();
        assertSame(holder, s.selectedUnit);
        assertNull(ai.targetUnit);
        assertArrayEquals(new byte[] {holder.column, holder.row}, ai.target);
        ai.applyStrategy0Rule(holder);
        assertEquals(0, holder.buffer[1]);
        unit(1).health = 90;
        ai.applyStrategy0Rule(holder);
        assertEquals(1, holder.buffer[1]);
        holder.buffer[1] = 2;
        ai.setUnitState('C', 1);
        assertEquals(2, holder.buffer[1]);
    }

    /** The pack: ten maps and tables, 113 strings, menu entries that differ, nothing past the end; images
     * whole from a stream that hands over fewer bytes a read than asked. */
    @Test
    public void packReaders() throws Exception {
        BattleScreen s = Play.newGame();
        assertNull(Play.canvas.readSpriteTable(10));
        assertNull(Play.canvas.loadTileLayer(10, 176, 204, 0, 0));
        for (int m = 0; m < 10; m++) {
            TileLayer layer = Play.canvas.loadTileLayer(m, 176, 204, 0, 0);
            assertEquals(28, layer.tileSize[0]);
            assertEquals(-1, layer.tileAt(layer.cellSize[0] * 28, 0));
            assertNotNull(Play.canvas.readSpriteTable(m));
        }
        assertEquals(113, s.textTable.length);
        HashSet<String> entries = new HashSet<String>();
        for (int i : new int[] {70, 73, 3, 69, 0, 1, 106, 2, 9, 6, 10, 11, 71, 12, 108, 90, 91, 109, 110, 111, 112}) {
            assertTrue(s.getText(i), entries.add(s.getText(i)));
        }
        assertNull(s.getText(113));
        Image[] images = Play.canvas.getImages();
        DataInputStream pack = new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/1.bin")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 64));
            }
        });
        pack.skipBytes(pack.readInt());
        Method loadImages = GameCanvas.class.getDeclaredMethod("loadImages", DataInputStream.class);
        loadImages.setAccessible(true);
        loadImages.invoke(Play.canvas, pack);
        for (int i = 0; i < images.length; i++) {
            assertEquals(images[i].getWidth(), Play.canvas.getImage(i).getWidth());
        }
    }
}
