package sword;

import app.telvodor.GameCanvas;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Drives the game as its own loop does, one frame at a time. The first boot starts TryMIDlet in
 * MicroEmulator, headless, and stops the canvas's loop thread; every boot then gives the canvas a
 * new BattleScreen, as startGameCanvas does, and each frame runs its update and paint.
 */
class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CANCEL = -21, OK = -22;
    static GameCanvas canvas;
    static Graphics g;

    static BattleScreen boot() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "sword.TryMIDlet"});
            g = Image.createImage(176, 220).getGraphics();
            canvas = SwordIVMIDlet.gameCanvas;
            Field finished = GameCanvas.class.getDeclaredField("finished");
            finished.setAccessible(true);
            finished.set(canvas, true);
            Thread.sleep(100);
        }
        BattleScreen.units.removeAllElements();
        BattleScreen.dialogs.removeAllElements();
        canvas.setScene(new BattleScreen());
        canvas.paused = false;
        return scene();
    }

    static BattleScreen scene() {
        return (BattleScreen) canvas.getScene();
    }

    /** One pass of the loop: update, clear the presses, paint. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            scene().update();
            canvas.pressedActions = 0;
            scene().paint(g);
        }
    }

    /** Presses a key for one frame, releases it and runs frames after it. */
    static void key(int code, int after) {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(after);
    }

    static void until(BooleanSupplier done, int max) {
        for (int i = 0; i < max; i++) {
            if (done.getAsBoolean()) return;
            frames(1);
        }
        throw new AssertionError("not reached in " + max + " frames");
    }

    /** The open menu, once it takes input. */
    static Popup menu() {
        until(() -> open() != null, 30);
        return open();
    }

    private static Popup open() {
        for (int i = BattleScreen.dialogs.size() - 1; i >= 0; i--) {
            Popup p = (Popup) BattleScreen.dialogs.elementAt(i);
            if ((p.kind == 0 || p.kind == 13) && p.state == 2 && p.parent == null) return p;
        }
        return null;
    }

    /** Picks the entry with text number n in the open menu. */
    static void choose(int n) {
        Popup m = menu();
        String text = scene().getText(n);
        for (int i = 0; i < m.lineCount && !m.lines[m.selected].equals(text); i++) key(DOWN, 0);
        if (!m.lines[m.selected].equals(text)) throw new AssertionError("no " + text + " in the menu");
        key(FIRE, 2);
    }

    /** Intro, title and main menu, until the menu takes input. */
    static BattleScreen title() throws Exception {
        BattleScreen s = boot();
        until(() -> s.stage == 1 && s.dialog != null && s.dialog.state == 2, 200);
        key(OK, 2);
        menu();
        return s;
    }

    /** New game from the title: map 0 and its script, to the player's turn. */
    static BattleScreen newGame() throws Exception {
        BattleScreen s = title();
        choose(70);
        playScript(s);
        return s;
    }

    /** Answers the map script and the messages after it until the player's turn. */
    static void playScript(BattleScreen s) {
        for (int i = 0; i < 500 && !(s.script.step == 200 && s.subState == 0 && s.phase == 0); i++) {
            if (s.script.waiting || message()) key(FIRE, 1);
            else frames(1);
        }
        if (s.script.step != 200 || s.phase != 0) throw new AssertionError("script not over at step " + s.script.step);
    }

    private static boolean message() {
        for (int i = 0; i < BattleScreen.dialogs.size(); i++) {
            Popup p = (Popup) BattleScreen.dialogs.elementAt(i);
            if ((p.kind == 6 || p.kind == 9) && p.state == 2) return true;
        }
        return false;
    }

    /** Opens the map menu on an empty tile. */
    static void mapMenu(BattleScreen s, int col, int row) {
        s.setCursor(col, row);
        until(() -> !s.scrolling, 30);
        key(FIRE, 2);
        menu();
    }

    /** Puts a unit on a cell, as setPixelPosition does when the game places one. */
    static Unit at(int index, int col, int row) {
        Unit u = (Unit) BattleScreen.units.elementAt(index);
        u.setPixelPosition(col * 28, row * 28);
        return u;
    }
}
