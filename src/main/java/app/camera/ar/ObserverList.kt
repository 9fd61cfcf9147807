package app.camera.ar

/**
 * Holds the views. The list is null until one is assigned.
 */
internal class ObserverList {
    var observers: ArrayList<ArCameraView>? = null
}
