// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.CameraDevicePreference.
package cn.garretix;

public enum CameraDevicePreference {
    PreferObjectSensing,
    PreferSurfaceTracking,
    PreferMotionTracking
}
