/*
 * Checks the player's turn on map 0 by driving the real BattleScreen frame by frame through Play.
 * Each test boots a fresh scene with Play.newGame or Play.title, which clears the static
 * BattleScreen.units and dialogs lists, so tests do not see each other's units. Keys are pressed
 * for one frame and followed by a set number of idle frames, and Play.until bounds every wait by a
 * frame count. Static settings that a test changes are put back in a finally block, since later
 * tests share them.
 */
package sword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;

/** The player's turn on map 0. Unit 0 is the hero on his base at (1,8). */
public class TurnTest {
    /**
     * Joins a popup's wrapped lines with no separator, so the result can be compared with a single
     * getText string; an empty vector gives "".
     */
    static String text(Vector lines) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) b.append(lines.elementAt(i));
        return b.toString();
    }

    /**
     * Index order is the order units were added, so index 0 is the hero the script places first.
     */
    static Unit unit(int i) {
        return (Unit) BattleScreen.units.elementAt(i);
    }

    /** Map 0, its opening prompt, the lines with portraits, the units back, the hint. */
    @Test
    public void newGameRunsTheOpeningScript() throws Exception {
        // Starts from the title rather than newGame, so the opening script can be checked step by
        // step.
        BattleScreen s = Play.title();
        Play.choose(70);
        assertEquals(0, s.mapId);
        // State 2 is the state Play treats as ready for input; units are still empty until the
        // prompt is answered.
        Play.until(() -> s.script.prompt != null && s.script.prompt.state == 2, 20);
        assertEquals(s.getText(80), text(s.script.prompt.list.lines));
        assertTrue(BattleScreen.units.isEmpty());
        Play.key(Play.FIRE, 1);
        Play.until(() -> s.script.waiting && s.script.step == 5, 40);
        assertEquals(s.getText(20), text(s.script.textBox.lines));
        assertEquals(1, s.script.portrait);
        // At most 20 presses, so a stuck script fails at the until below rather than looping.
        for (int i = 0; i < 20 && s.script.step < 11; i++) Play.key(Play.FIRE, 1);
        Play.until(() -> s.script.step == 200, 100);
        assertEquals(4, BattleScreen.units.size());
        // One more frame lets the hint popup be added, so it is the last dialog.
        Play.frames(1);
        Popup hint = (Popup) BattleScreen.dialogs.lastElement();
        assertEquals(6, hint.kind);
        assertEquals(s.getText(83), text(hint.list.lines));
        Play.playScript(s);
        assertEquals(0, s.currentSide);
        assertEquals(0, s.phase);
    }

    /** The cursor and camera move, the tile panel follows the cursor, 9 finds a ready unit; with
     * none ready the scan ends, even from an index past the last unit. */
    @Test(timeout = 20000)
    public void cursorCameraPanelAndNextUnit() throws Exception {
        BattleScreen s = Play.newGame();
        // Right after the script the cursor rests on the hero at (1,8), so the panel shows him.
        assertSame(unit(0), s.hudPanel.shownUnit);
        // RIGHT then UP takes the cursor from (1,8) to (2,7), an empty tile, which clears the
        // panel's unit.
        Play.key(Play.RIGHT, 3);
        Play.key(Play.UP, 3);
        assertEquals(2, s.cursorTile[0]);
        assertEquals(7, s.cursorTile[1]);
        assertNull(s.hudPanel.shownUnit);
        Play.until(() -> !s.scrolling, 20);
        // Once scrolling stops, the camera's target equals the cursor's pixel position.
        assertEquals(s.cursorPos[0], s.map.target[0]);
        assertEquals(s.cursorPos[1], s.map.target[1]);
        // Key 9 jumps back to unit 0, the only ready unit of side 0.
        Play.key(Canvas.KEY_NUM9, 3);
        assertEquals(1, s.cursorTile[0]);
        assertEquals(8, s.cursorTile[1]);
        assertSame(unit(0), s.hudPanel.shownUnit);
        unit(0).state = 2;
        // Units are 0 to 3, so 6 starts past the end; with the hero done the scan must still
        // return -1, and the timeout catches an endless loop.
        assertEquals(-1, s.findNextUnit(6));
    }

    /** Reach, path preview, the walk, the unit menu after it, and cancel puts the unit back. */
    @Test
    public void moveShowsReachWalksAndCancels() throws Exception {
        BattleScreen s = Play.newGame();
        Unit hero = unit(0);
        // FIRE on the hero opens his unit menu; entry 3 starts the move.
        Play.key(Play.FIRE, 2);
        Play.choose(3);
        assertEquals(1, s.phase);
        // The grid is indexed [row][column]: (3,8) is in reach, (4,8) is not.
        assertTrue(s.moveGrid[8][3] > 0);
        assertEquals(0, s.moveGrid[8][4]);
        Play.key(Play.RIGHT, 3);
        Play.key(Play.RIGHT, 3);
        // Two steps right give three highlighted cells, because the path includes the start cell.
        assertEquals(3, s.moveHighlight.size());
        Play.key(Play.FIRE, 1);
        assertEquals(1, hero.state);
        Play.until(() -> s.phase == 3, 40);
        assertEquals(3, hero.column);
        assertEquals(s.getText(69), s.popupMenu.lines[s.popupMenu.lineCount - 1]);
        Play.until(() -> s.popupMenu.state == 2, 10);
        // Cancel in the post-move menu returns the hero to (1,8) and phase 1; a second cancel
        // leaves the move.
        Play.key(Play.CANCEL, 1);
        assertEquals(1, s.phase);
        assertEquals(1, hero.column);
        assertEquals(8, hero.row);
        Play.key(Play.CANCEL, 1);
        assertEquals(0, s.phase);
        // The cancel moved the camera back, so the test waits for scrolling to end before pressing
        // FIRE.
        Play.until(() -> !s.scrolling, 20);
        Play.key(Play.FIRE, 2);
        Play.choose(3);
        Play.key(Play.UP, 3);
        Play.key(Play.FIRE, 1);
        Play.until(() -> s.phase == 3, 40);
        // Entry 69 ends the unit's action on (1,7): state 2, row 7.
        Play.choose(69);
        assertEquals(2, hero.state);
        assertEquals(7, hero.row);
    }

    /** A single-cell attack opens the battle view; both sides take damage; the hero's turn ends. */
    @Test
    public void attackInTheBattleView() throws Exception {
        BattleScreen s = Play.newGame();
        Unit hero = unit(0);
        // The foe is put at (2,8), next to the hero, and the damage is worked out before the fight
        // changes any health.
        Unit foe = Play.at(1, 2, 8);
        int damage = BattleView.damage(hero, foe);
        Play.key(Play.FIRE, 2);
        Play.choose(0);
        assertEquals(6, s.phase);
        assertSame(foe, s.targets[0]);
        Play.key(Play.FIRE, 1);
        assertEquals(2, s.mode);
        Play.until(() -> s.mode == 1, 400);
        // The foe at full health takes exactly one blow and survives, so it strikes back and the
        // hero loses health.
        assertEquals(100 - damage, foe.health);
        assertTrue(hero.health < 100);
        assertEquals(2, hero.state);
    }

    /** With the battle animation off the fight runs on the map; the dead leave, damage raises the level. */
    @Test
    public void onMapFightRemovesTheDeadAndRaisesTheLevel() throws Exception {
        BattleScreen s = Play.newGame();
        Unit hero = unit(0);
        Unit foe = Play.at(1, 2, 8);
        foe.health = 10;
        hero.experience = 45;
        // Turning off the second setting (battle animation) makes the fight run on the map in
        // phase 13; the finally block turns it back on because the setting is static.
        BattleScreen.soundSettings[1] = false;
        try {
            Play.key(Play.FIRE, 2);
            Play.choose(0);
            Play.key(Play.FIRE, 1);
            assertEquals(13, s.phase);
            assertEquals(10, foe.buffer[3]);
            Play.until(() -> s.phase == 0, 100);
        } finally {
            BattleScreen.soundSettings[1] = true;
        }
        assertFalse(BattleScreen.units.contains(foe));
        // Experience goes from 45 to 55, so the damage counted is the foe's remaining 10 health
        // rather than a full blow; 55 passes 50 and gives level 1.
        assertEquals(55, hero.experience);
        assertEquals(1, hero.level);
        // The foe dies before it can strike back, so the hero keeps full health.
        assertEquals(100, hero.health);
    }

    /** A healer next to a hurt friend gives it 20 health, capped at 100. */
    @Test
    public void healGivesTwentyCappedAtHundred() throws Exception {
        BattleScreen s = Play.newGame();
        Unit hero = unit(0);
        hero.health = 85;
        // The healer is placed at (1,7), next to the hero at (1,8), and the cursor is moved onto
        // it.
        Unit.create((byte) 5, (byte) 0, (byte) 1, (byte) 7);
        s.setCursor(1, 7);
        Play.key(Play.FIRE, 2);
        Play.choose(1);
        assertEquals(7, s.phase);
        assertSame(hero, s.targets[0]);
        Play.key(Play.FIRE, 1);
        Play.until(() -> s.phase == 0, 40);
        // 85 + 20 would be 105; the cap leaves 100.
        assertEquals(100, hero.health);
    }

    /** The hero takes the special tile; the round's upkeep pays 30 and heals him there. */
    @Test
    public void captureThenIncomeAndHealing() throws Exception {
        BattleScreen s = Play.newGame();
        Unit hero = Play.at(0, 5, 5);
        hero.health = 50;
        // Marks the three foes as done.
        for (int i = 1; i < 4; i++) unit(i).state = 2;
        s.setCursor(5, 5);
        Play.until(() -> !s.scrolling, 20);
        Play.key(Play.FIRE, 2);
        Play.choose(106);
        // After entry 106 the tile's special value is 0, which the test expects once the hero's
        // side owns it.
        assertEquals(0, s.getSpecialValue(5, 5));
        assertEquals(50, s.phase);
        Play.until(() -> s.currentSide == 1, 100);
        Play.until(() -> s.currentSide == 0, 200);
        // A full round later funds go from 1000 to 1030 and the hero heals from 50 to 70 on the
        // tile; his state is reset to 0 for the new turn.
        assertEquals(1030, s.funds[0]);
        assertEquals(70, hero.health);
        assertEquals(0, hero.state);
    }

    /** The recruit screen refuses without funds, then buys a unit and places it by the base. */
    @Test
    public void recruitBuysAUnitByTheBase() throws Exception {
        BattleScreen s = Play.newGame();
        s.funds[0] = 100;
        Play.key(Play.FIRE, 2);
        Play.choose(2);
        assertEquals(20, s.phase);
        Play.key(Play.FIRE, 1);
        // With 100 funds the purchase is refused with message 84.
        assertEquals(s.getText(84), text(s.dialog.list.lines));
        Play.until(() -> s.dialog == null, 40);
        s.funds[0] = 1000;
        Play.key(Play.FIRE, 1);
        // 1000 becomes 800, so the kind-1 unit costs 200; it is placed on a tile next to the base
        // at (1,8).
        assertEquals(800, s.funds[0]);
        assertTrue(s.recruited[0]);
        Unit recruit = unit(4);
        assertEquals(1, recruit.kind);
        assertEquals(0, recruit.side);
        assertEquals(1, Math.abs(recruit.column - 1) + Math.abs(recruit.row - 8));
        Play.frames(2);
        assertEquals(0, s.phase);
        assertEquals(0, s.subState);
    }

    /** End turn, the computer side moves, and the player's next turn begins. */
    @Test
    public void endTurnRunsTheComputerSide() throws Exception {
        BattleScreen s = Play.newGame();
        Unit foe = unit(1);
        int before = foe.column + foe.row;
        // The map menu is opened on (4,4), an empty tile, so it offers the map commands rather
        // than a unit's.
        Play.mapMenu(s, 4, 4);
        Play.choose(9);
        assertEquals(8, s.phase);
        assertEquals(s.getText(77), text(s.dialog.list.lines));
        Play.until(() -> s.currentSide == 1, 40);
        Play.until(() -> s.currentSide == 0, 400);
        assertEquals(1, s.turn);
        // A smaller column + row sum shows the foe moved during the computer side's turn.
        assertTrue(foe.column + foe.row < before);
        assertEquals(0, s.phase);
    }

    /** The status panel lists the stage's win and loss conditions. */
    @Test
    public void statusPanelShowsTheConditions() throws Exception {
        BattleScreen s = Play.newGame();
        Play.mapMenu(s, 4, 4);
        Play.choose(10);
        Popup panel = (Popup) BattleScreen.dialogs.lastElement();
        assertEquals(15, panel.kind);
        // The status panel (kind 15) holds four lines: labels 17 and 18, each followed by this
        // stage's condition text, 81 and 82.
        assertArrayEquals(new String[] {s.getText(17), s.getText(81), s.getText(18), s.getText(82)}, panel.lines);
        Play.until(() -> panel.state == 2, 10);
        Play.key(Play.FIRE, 1);
        assertFalse(BattleScreen.dialogs.contains(panel));
    }

    /** Help opens a form over the game; its back command returns to the canvas. */
    @Test
    public void helpFormAndBack() throws Exception {
        BattleScreen s = Play.newGame();
        Play.mapMenu(s, 4, 4);
        Play.choose(6);
        Display display = Display.getDisplay(SwordIVMIDlet.instance);
        // The form is shown on the display's own thread, so the test polls up to 50 times 20 ms.
        for (int i = 0; i < 50 && display.getCurrent() == Play.canvas; i++) Thread.sleep(20);
        Form form = (Form) display.getCurrent();
        assertTrue(((StringItem) form.get(0)).getText().startsWith("游戏说明"));
        // backCommand is a private field, read by reflection to fire the back command as the
        // platform would.
        Field back = app.telvodor.GameCanvas.class.getDeclaredField("backCommand");
        back.setAccessible(true);
        Play.canvas.commandAction((javax.microedition.lcdui.Command) back.get(Play.canvas), form);
        for (int i = 0; i < 50 && display.getCurrent() != Play.canvas; i++) Thread.sleep(20);
        assertSame(Play.canvas, display.getCurrent());
        // After going back, a menu takes input again on the canvas.
        assertNotNull(Play.menu());
    }
}
