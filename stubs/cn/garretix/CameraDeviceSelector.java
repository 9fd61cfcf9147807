// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.CameraDeviceSelector.
package cn.garretix;

public class CameraDeviceSelector {
    public static CameraDevice createCameraDevice(CameraDevicePreference preference) {
        return new CameraDevice();
    }
}
