// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.OutputFrameJoin: the frame of
// input 0 with the results of all the other inputs.
package cn.garretix;

import java.util.ArrayList;

public class OutputFrameJoin extends Node {
    private final OutputFrameSink[] inputs;
    private final OutputFrameSource output = new OutputFrameSource(this);

    private OutputFrameJoin(int n) {
        inputs = new OutputFrameSink[n];
        for (int i = 0; i < n; i++) inputs[i] = new OutputFrameSink();
    }

    public static OutputFrameJoin create(int inputCount) {
        return new OutputFrameJoin(inputCount);
    }

    public OutputFrameSink input(int index) {
        return inputs[index];
    }

    public OutputFrameSource output() {
        return output;
    }

    @Override
    OutputFrame pullOutput(long round) {
        OutputFrame base = inputs[0].pull(round);
        if (base == null) return null;
        ArrayList<FrameFilterResult> results = new ArrayList<>(base.results());
        for (int i = 1; i < inputs.length; i++) {
            OutputFrame o = inputs[i].pull(round);
            if (o != null) results.addAll(o.results());
        }
        return new OutputFrame(base.inputFrame(), results);
    }
}
