package sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Saving and continuing, the end of a stage and the end of the game. */
public class StageTest {
    /** With no save Continue says so; save writes the store; Continue restores the game. */
    @Test
    public void saveAndContinue() throws Exception {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
        BattleScreen first = Play.title();
        Popup titleMenu = Play.menu();
        Play.choose(71);
        assertEquals("没有已存储的游戏", TurnTest.text(first.dialog.list.lines));
        Play.until(() -> first.dialog == null, 40);
        assertSame(titleMenu, Play.menu());

        BattleScreen s = Play.newGame();
        Unit hero = Play.at(0, 5, 5);
        hero.health = 55;
        s.captureTile(5, 5);
        s.funds[0] = 777;
        s.turn = 3;
        Play.mapMenu(s, 4, 4);
        Play.choose(11);
        assertEquals(s.getText(79), TurnTest.text(s.dialog.list.lines));

        BattleScreen t = Play.title();
        Play.choose(71);
        assertEquals(0, t.mapId);
        assertEquals(3, t.turn);
        assertEquals(777, t.funds[0]);
        assertEquals(200, t.script.step);
        assertEquals(0, t.getSpecialValue(5, 5));
        assertEquals(4, BattleScreen.units.size());
        Unit loaded = TurnTest.unit(0);
        assertEquals(5, loaded.column);
        assertEquals(55, loaded.health);
        assertSame(loaded, t.leaderUnit);
        Play.frames(5);
        assertEquals(0, t.phase);
        assertEquals(0, t.subState);
    }

    /** No enemy left ends the stage and loads the next map; key 1 skips one; the units of map 1
     * come over to map 2; after map 9 the ending, then the title. */
    @Test
    public void stagesFollowToTheEnding() throws Exception {
        BattleScreen s = Play.newGame();
        for (int i = 1; i < 4; i++) TurnTest.unit(i).health = 0;
        Play.until(() -> s.phase == 10, 5);
        assertEquals(s.getText(78), TurnTest.text(s.dialog.list.lines));
        Play.until(() -> s.mapId == 1 && s.phase == 0, 40);
        assertEquals(1, s.script.scriptId);
        Play.playScript(s);
        Unit hero = s.leaderUnit;
        Play.key(Canvas.KEY_NUM1, 1);
        assertEquals(10, s.phase);
        Play.until(() -> s.mapId == 2, 40);
        Play.playScript(s);
        assertSame(hero, s.leaderUnit);
        assertTrue(BattleScreen.units.contains(hero));
        assertSame(s.map, hero.board);
        assertEquals(1, Math.abs(hero.column - s.basePositions[0][0]) + Math.abs(hero.row - s.basePositions[0][1]));
        for (int map = 3; map <= 9; map++) {
            Play.key(Canvas.KEY_NUM1, 1);
            final int next = map;
            Play.until(() -> s.mapId == next, 40);
            Play.playScript(s);
        }
        Play.key(Canvas.KEY_NUM1, 1);
        Play.until(() -> s.phase == 11, 40);
        Play.until(() -> s.mode == 0, 40);
        assertEquals(1, s.stage);
        assertEquals(s.getText(75), s.dialog.text);
    }

    /** The hero's death ends the game with the ending message, then the title; the next game's
     * 9 key starts again from its first unit, though the last game had more. */
    @Test
    public void heroDeathEndsTheGame() throws Exception {
        BattleScreen s = Play.newGame();
        Play.key(Play.FIRE, 2);
        Play.choose(2);
        Play.key(Play.FIRE, 3);
        Play.key(Canvas.KEY_NUM9, 1);
        assertEquals(4, s.selectedIndex);
        s.leaderUnit.health = 0;
        Play.until(() -> s.phase == 11, 3);
        assertFalse(BattleScreen.units.contains(s.leaderUnit));
        Play.until(() -> s.mode == 0, 40);
        assertEquals(1, s.stage);
        Play.until(() -> s.dialog.state == 2, 10);
        Play.key(Play.OK, 2);
        Play.choose(70);
        Play.playScript(s);
        assertEquals(100, s.leaderUnit.health);
        assertEquals(4, BattleScreen.units.size());
        Play.key(Play.RIGHT, 3);
        Play.key(Canvas.KEY_NUM9, 1);
        assertEquals(1, s.cursorTile[0]);
        assertEquals(8, s.cursorTile[1]);
    }
}
