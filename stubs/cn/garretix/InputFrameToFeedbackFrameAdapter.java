// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.InputFrameToFeedbackFrameAdapter:
// hands camera frames to the trackers. The side input (the previous output) is accepted but the
// stand-in's trackers don't need it.
package cn.garretix;

public class InputFrameToFeedbackFrameAdapter extends Node {
    private final InputFrameSink input = new InputFrameSink();
    private final OutputFrameSink sideInput = new OutputFrameSink();
    private final FeedbackFrameSource output = new FeedbackFrameSource(this);

    public static InputFrameToFeedbackFrameAdapter create() {
        return new InputFrameToFeedbackFrameAdapter();
    }

    public InputFrameSink input() {
        return input;
    }

    public OutputFrameSink sideInput() {
        return sideInput;
    }

    public FeedbackFrameSource output() {
        return output;
    }

    public int bufferRequirement() {
        return 1;
    }

    @Override
    FeedbackFrame pullFeedback(long round) {
        InputFrame f = input.pull(round);
        return f == null ? null : new FeedbackFrame(f);
    }
}
