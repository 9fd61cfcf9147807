package app.camera2

/**
 * Hint shown over the camera: none, "send your material", or "point at your material".
 */
enum class MaterialState {
    DEFAULT,
    SEND_MATERIAL,
    TRACK_MATERIAL
}
