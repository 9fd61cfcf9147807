// Part of the stand-in for the native AR SDK (libGarreTix.so): a node of the frame pipeline.
// Frames are pulled from the output buffer upstream through the connected sinks; one pull round
// gives one camera frame to every branch.
package cn.garretix;

abstract class Node {
    // The stand-in holds no native handle to release.
    public void dispose() {
    }

    InputFrame pullInput(long round) {
        return null;
    }

    OutputFrame pullOutput(long round) {
        return null;
    }

    FeedbackFrame pullFeedback(long round) {
        return null;
    }
}
