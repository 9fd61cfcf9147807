// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.ImageTracker: while started it
// reports each loaded target whose image is the camera frame as tracked (status 3), at a fixed
// pose two units in front of the camera, at most setSimultaneousNum targets per frame.
package cn.garretix;

import java.util.ArrayList;
import java.util.List;

public class ImageTracker extends Node {
    private final FeedbackFrameSink feedbackFrameSink = new FeedbackFrameSink();
    private final OutputFrameSource outputFrameSource = new OutputFrameSource(this);
    private final ArrayList<Target> targets = new ArrayList<>();
    private int simultaneousNum = 1;
    private boolean started = false;

    public static ImageTracker create() {
        return new ImageTracker();
    }

    public void setSimultaneousNum(int num) {
        simultaneousNum = num;
    }

    public FeedbackFrameSink feedbackFrameSink() {
        return feedbackFrameSink;
    }

    public OutputFrameSource outputFrameSource() {
        return outputFrameSource;
    }

    public int bufferRequirement() {
        return 1;
    }

    public boolean start() {
        started = true;
        return true;
    }

    public void stop() {
        started = false;
    }

    public void dispose() {
        started = false;
        synchronized (targets) {
            targets.clear();
        }
    }

    public List<Target> targets() {
        synchronized (targets) {
            return new ArrayList<>(targets);
        }
    }

    public void loadTarget(Target target, DelayedCallbackScheduler scheduler, FunctorOfVoidFromTargetAndBool callback) {
        boolean ok = target instanceof ImageTarget;
        if (ok) {
            synchronized (targets) {
                targets.add(target);
            }
        }
        scheduler.post(() -> callback.invoke(target, ok));
    }

    public void unloadTarget(Target target, DelayedCallbackScheduler scheduler, FunctorOfVoidFromTargetAndBool callback) {
        boolean ok;
        synchronized (targets) {
            ok = targets.remove(target);
        }
        scheduler.post(() -> callback.invoke(target, ok));
    }

    @Override
    OutputFrame pullOutput(long round) {
        FeedbackFrame f = feedbackFrameSink.pull(round);
        if (f == null) return null;
        ArrayList<FrameFilterResult> results = new ArrayList<>();
        if (started) {
            ArrayList<TargetInstance> instances = new ArrayList<>();
            synchronized (targets) {
                for (Target t : targets) {
                    if (instances.size() >= simultaneousNum) break;
                    ImageTarget it = (ImageTarget) t;
                    if (it.picture.sameImageAs(f.inputFrame.picture)) {
                        instances.add(new TargetInstance(3, t, new Matrix44F(
                                -1f, 0f, 0f, 0f,
                                0f, 1f, 0f, 0f,
                                0f, 0f, 1f, -2f,
                                0f, 0f, 0f, 1f)));
                    }
                }
            }
            results.add(new ImageTrackerResult(instances));
        }
        return new OutputFrame(f.inputFrame, results);
    }
}
