// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.FrameFilterResult.
package cn.garretix;

public class FrameFilterResult {
    public void dispose() {
    }
}
