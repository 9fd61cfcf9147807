// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.OutputFrame: a camera frame with
// the results of the trackers.
package cn.garretix;

import java.util.List;

public class OutputFrame {
    private final InputFrame inputFrame;
    private final List<FrameFilterResult> results;

    OutputFrame(InputFrame inputFrame, List<FrameFilterResult> results) {
        this.inputFrame = inputFrame;
        this.results = results;
    }

    public InputFrame inputFrame() {
        return inputFrame;
    }

    public List<FrameFilterResult> results() {
        return results;
    }

    public void dispose() {
    }
}
