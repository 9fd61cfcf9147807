// Part of the stand-in for the native AR SDK (libGarreTix.so): the output port of a pipeline node.
package cn.garretix;

public class FeedbackFrameSource {
    private final Node owner;

    FeedbackFrameSource(Node owner) {
        this.owner = owner;
    }

    public void connect(FeedbackFrameSink sink) {
        sink.upstream = owner;
    }
}
