// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.InputFrameFork: the same frame on
// each output.
package cn.garretix;

public class InputFrameFork extends Node {
    private final InputFrameSink input = new InputFrameSink();
    private final InputFrameSource output = new InputFrameSource(this);

    public static InputFrameFork create(int outputCount) {
        return new InputFrameFork();
    }

    public InputFrameSink input() {
        return input;
    }

    public InputFrameSource output(int index) {
        return output;
    }

    @Override
    InputFrame pullInput(long round) {
        return input.pull(round);
    }
}
