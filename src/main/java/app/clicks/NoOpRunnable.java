package app.clicks;

public final class NoOpRunnable implements Runnable {

    @Override
    public void run() {
        // Running this changes no state.
        // no action needed
    }
}
