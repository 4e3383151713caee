package sword;

/**
 * A try of the game behind the trial check: the same MIDlet, whose start only calls
 * startGameCanvas(), as startApp does once the check has passed.
 */
public class TryMIDlet extends SwordIVMIDlet {
    protected void startApp() {
        startGameCanvas();
    }
}
