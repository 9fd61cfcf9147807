/*
 * Holds a mutable, initially null list of ArCameraView observers.
 */
package app.camera.ar

class ObserverList {
    var observers: ArrayList<ArCameraView>? = null
}
