// Part of the stand-in for the native AR SDK (libGarreTix.so): the output port of a pipeline node.
package cn.garretix;

public class InputFrameSource {
    private final Node owner;

    InputFrameSource(Node owner) {
        this.owner = owner;
    }

    public void connect(InputFrameSink sink) {
        sink.upstream = owner;
    }
}
