// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.InputFrameThrottler: passes camera
// frames on; one frame per pull round.
package cn.garretix;

public class InputFrameThrottler extends Node {
    private final InputFrameSink input = new InputFrameSink();
    private final InputFrameSource output = new InputFrameSource(this);
    private final SignalSink signalInput = new SignalSink();

    public static InputFrameThrottler create() {
        return new InputFrameThrottler();
    }

    public InputFrameSink input() {
        return input;
    }

    public InputFrameSource output() {
        return output;
    }

    public SignalSink signalInput() {
        return signalInput;
    }

    public int bufferRequirement() {
        return 1;
    }

    @Override
    InputFrame pullInput(long round) {
        return input.pull(round);
    }
}
