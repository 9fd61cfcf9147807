// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.DelayedCallbackScheduler: SDK
// completion callbacks are queued here and run only when the owner calls runOne().
package cn.garretix;

import java.util.ArrayDeque;

public class DelayedCallbackScheduler {
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();

    void post(Runnable r) {
        synchronized (queue) {
            queue.add(r);
        }
    }

    /** Runs one queued callback; false when the queue was empty. */
    public boolean runOne() {
        Runnable r;
        synchronized (queue) {
            r = queue.poll();
        }
        if (r == null) return false;
        r.run();
        return true;
    }

    public void dispose() {
        synchronized (queue) {
            queue.clear();
        }
    }
}
