// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.InputFrameToOutputFrameAdapter:
// wraps a camera frame as an output frame without results.
package cn.garretix;

import java.util.ArrayList;

public class InputFrameToOutputFrameAdapter extends Node {
    private final InputFrameSink input = new InputFrameSink();
    private final OutputFrameSource output = new OutputFrameSource(this);

    public static InputFrameToOutputFrameAdapter create() {
        return new InputFrameToOutputFrameAdapter();
    }

    public InputFrameSink input() {
        return input;
    }

    public OutputFrameSource output() {
        return output;
    }

    @Override
    OutputFrame pullOutput(long round) {
        InputFrame f = input.pull(round);
        return f == null ? null : new OutputFrame(f, new ArrayList<>());
    }
}
