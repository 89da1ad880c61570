/*
 * Process-wide holder of one java.util.Timer. clearRunnable cancels the timer and drops the
 * reference under the instance lock, so repeated or concurrent calls cancel it at most once.
 */
package cn.priratra.gms.invite.timer;

import java.util.Timer;

/**
 * The invitation timers, shared by all clients.
 */
public class Timers {
    private static final Timers INSTANCE = new Timers();
    private Timer timer;

    public static Timers getInstance() {
        return INSTANCE;
    }

    public synchronized void clearRunnable() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
