// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.ImageTrackerResult.
package cn.garretix;

import java.util.List;

public class ImageTrackerResult extends FrameFilterResult {
    private final List<TargetInstance> instances;

    ImageTrackerResult(List<TargetInstance> instances) {
        this.instances = instances;
    }

    public List<TargetInstance> targetInstances() {
        return instances;
    }
}
