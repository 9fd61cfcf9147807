// Part of the stand-in for the native AR SDK (libGarreTix.so): a camera frame on its way to the
// trackers.
package cn.garretix;

class FeedbackFrame {
    final InputFrame inputFrame;

    FeedbackFrame(InputFrame inputFrame) {
        this.inputFrame = inputFrame;
    }
}
