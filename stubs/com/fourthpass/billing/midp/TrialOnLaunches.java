/*
 * Stand-in for the billing library's launch-count trial. There is no billing service here, so it
 * answers unpaid: the trial is over on every launch, and nothing passes the check.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;

public final class TrialOnLaunches {

    private TrialOnLaunches() {
    }

    /** True when the trial has run out; unpaid, so always. */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        return true;
    }

    /** Records a checked launch; with no billing service there is nothing to record. */
    public static void aptxsCheckedExpiration() {
    }
}
