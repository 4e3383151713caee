package sword;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

public class LaunchTest {
    /** The billing trial answers unpaid, so startApp stops before any canvas is built. */
    @Test
    public void trialCheckStopsTheLaunch() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "sword.SwordIVMIDlet"});
        assertTrue(SwordIVMIDlet.instance != null);
        assertNull(SwordIVMIDlet.gameCanvas);
    }
}
