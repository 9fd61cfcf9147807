// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.OutputFrameBuffer: peek() takes
// the next frame through the pipeline (null while the camera is stopped or has no input image).
package cn.garretix;

public class OutputFrameBuffer extends Node {
    private static long rounds = 0;
    private final OutputFrameSink input = new OutputFrameSink();
    private final SignalSource signalOutput = new SignalSource();

    public static OutputFrameBuffer create() {
        return new OutputFrameBuffer();
    }

    public OutputFrameSink input() {
        return input;
    }

    public SignalSource signalOutput() {
        return signalOutput;
    }

    public int bufferRequirement() {
        return 1;
    }

    public OutputFrame peek() {
        long round;
        synchronized (OutputFrameBuffer.class) {
            round = ++rounds;
        }
        return input.pull(round);
    }
}
