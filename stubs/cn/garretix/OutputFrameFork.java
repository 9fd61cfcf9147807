// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.OutputFrameFork.
package cn.garretix;

public class OutputFrameFork extends Node {
    private final OutputFrameSink input = new OutputFrameSink();
    private final OutputFrameSource output = new OutputFrameSource(this);

    public static OutputFrameFork create(int outputCount) {
        return new OutputFrameFork();
    }

    public OutputFrameSink input() {
        return input;
    }

    public OutputFrameSource output(int index) {
        return output;
    }

    @Override
    OutputFrame pullOutput(long round) {
        return input.pull(round);
    }
}
