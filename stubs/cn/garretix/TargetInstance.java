// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.TargetInstance. Status codes of the
// SDK: 0 unknown, 1 undefined, 2 detected, 3 tracked.
package cn.garretix;

public class TargetInstance {
    private final int status;
    private final Target target;
    private final Matrix44F pose;

    TargetInstance(int status, Target target, Matrix44F pose) {
        this.status = status;
        this.target = target;
        this.pose = pose;
    }

    public int status() {
        return status;
    }

    public Target target() {
        return target;
    }

    /** Row-major target-to-camera transform. */
    public Matrix44F pose() {
        return pose;
    }
}
