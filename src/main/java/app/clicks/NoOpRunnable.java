package app.clicks;

public final class NoOpRunnable implements Runnable {

    @Override
    public void run() {
        // Running this changes no state.
        int REPORT = PhotographerReportFragment.DEFAULT_MODE;
        // no action needed
    }
}
