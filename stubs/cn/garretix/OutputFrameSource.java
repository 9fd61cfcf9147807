// Part of the stand-in for the native AR SDK (libGarreTix.so): the output port of a pipeline node.
package cn.garretix;

public class OutputFrameSource {
    private final Node owner;

    OutputFrameSource(Node owner) {
        this.owner = owner;
    }

    public void connect(OutputFrameSink sink) {
        sink.upstream = owner;
    }
}
