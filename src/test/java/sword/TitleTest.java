package sword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The title screen: intro, settings, quit, pause and music. */
public class TitleTest {
    /** Two splashes, the pack load, the blinking label, then the main menu. */
    @Test
    public void introLeadsToTheMainMenu() throws Exception {
        BattleScreen s = Play.boot();
        Image first = s.backgroundImage;
        assertNotNull(first);
        Play.frames(20);
        assertNotSame(first, s.backgroundImage);
        assertNotNull(s.backgroundImage);
        Play.frames(20);
        assertEquals(1, s.stage);
        assertEquals(113, s.textTable.length);
        assertEquals(s.getText(75), s.dialog.text);
        Play.until(() -> s.dialog.state == 2, 10);
        Play.frames(8);
        int frame = s.dialog.frame;
        Play.frames(8);
        assertEquals((frame + 8) % 16, s.dialog.frame);
        Play.key(Play.OK, 2);
        assertNull(s.dialog);
        assertArrayEquals(new String[] {s.getText(70), s.getText(71), s.getText(72), s.getText(73), s.getText(74)},
            Play.menu().lines);
    }

    /** Music and battle animation off, written to the record store and read on the next start; after
     * each choice and after 返回 the title menu comes back. */
    @Test
    public void settingsAreKeptAcrossStarts() throws Exception {
        Play.title();
        Play.choose(73);
        Play.choose(108);
        Play.choose(91);
        assertFalse(BattleScreen.soundSettings[0]);
        assertNull(BattleScreen.currentMusic);
        Play.choose(73);
        Play.choose(109);
        Play.choose(112);
        Play.choose(73);
        Play.choose(110);
        Play.choose(70);
        assertEquals(1, Play.scene().mode);
        BattleScreen.soundSettings[0] = BattleScreen.soundSettings[1] = true;
        RecordStore store = RecordStore.openRecordStore("settings", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        Play.boot();
        assertFalse(BattleScreen.soundSettings[0]);
        assertFalse(BattleScreen.soundSettings[1]);
        BattleScreen.soundSettings[0] = BattleScreen.soundSettings[1] = true;
        Play.scene().saveSettings();
    }

    /** Quitting from the title ends the loop and closes the players. */
    @Test
    public void quitEndsTheGame() throws Exception {
        Play.title();
        Play.choose(74);
        Field finished = app.telvodor.GameCanvas.class.getDeclaredField("finished");
        finished.setAccessible(true);
        assertTrue(finished.getBoolean(Play.canvas));
        for (Player p : BattleScreen.musicPlayers) assertNull(p);
        finished.setBoolean(Play.canvas, true);
    }

    /** Hiding the canvas pauses the scene and stops the title music; showing it resumes. */
    @Test
    public void hidingPausesAndShowingResumes() throws Exception {
        Play.title();
        assertSame(BattleScreen.musicPlayers[0], BattleScreen.currentMusic);
        Play.canvas.hideNotify();
        assertTrue(Play.canvas.paused);
        assertNull(BattleScreen.currentMusic);
        Play.canvas.showNotify();
        assertFalse(Play.canvas.paused);
        assertSame(BattleScreen.musicPlayers[0], BattleScreen.currentMusic);
    }

    /** The five tracks load; the title loops, the menu sound plays twice; music off silences. */
    @Test
    public void musicPlaysForItsEvents() throws Exception {
        Play.title();
        for (Player p : BattleScreen.musicPlayers) assertTrue(p.getState() >= Player.REALIZED);
        assertEquals(-1, BattleScreen.musicLoops);
        assertEquals(Player.STARTED, BattleScreen.currentMusic.getState());
        BattleScreen.playMusic(4, 1);
        assertSame(BattleScreen.musicPlayers[4], BattleScreen.currentMusic);
        assertEquals(1, BattleScreen.musicLoops);
        BattleScreen.soundSettings[0] = false;
        BattleScreen.playMusic(1, 1);
        BattleScreen.soundSettings[0] = true;
        assertNull(BattleScreen.currentMusic);
    }
}
