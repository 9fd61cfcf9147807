// Part of the stand-in for the native AR SDK (libGarreTix.so): the input port of a pipeline node.
package cn.garretix;

public class FeedbackFrameSink {
    Node upstream;

    FeedbackFrame pull(long round) {
        return upstream == null ? null : upstream.pullFeedback(round);
    }
}
