// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.FeedbackFrameFork.
package cn.garretix;

public class FeedbackFrameFork extends Node {
    private final FeedbackFrameSink input = new FeedbackFrameSink();
    private final FeedbackFrameSource output = new FeedbackFrameSource(this);

    public static FeedbackFrameFork create(int outputCount) {
        return new FeedbackFrameFork();
    }

    public FeedbackFrameSink input() {
        return input;
    }

    public FeedbackFrameSource output(int index) {
        return output;
    }

    @Override
    FeedbackFrame pullFeedback(long round) {
        return input.pull(round);
    }
}
