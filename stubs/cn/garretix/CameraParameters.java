// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.CameraParameters: a pinhole camera
// with a 60 degree vertical field of view; matrices are row-major like the SDK's.
package cn.garretix;

public class CameraParameters {
    private final int width;
    private final int height;
    private final boolean front;

    CameraParameters(int width, int height, boolean front) {
        this.width = width;
        this.height = height;
        this.front = front;
    }

    /** Scales the full-screen quad so the camera image fills the view keeping its aspect. */
    public Matrix44F imageProjection(float viewportAspectRatio, int screenRotation, boolean combiningFlip, boolean manualHorizontalFlip) {
        boolean rotated = screenRotation == 0 || screenRotation == 180;
        float imageAspect = rotated ? height / (float) width : width / (float) height;
        float sx = 1f, sy = 1f;
        if (viewportAspectRatio > imageAspect) sy = viewportAspectRatio / imageAspect;
        else sx = imageAspect / viewportAspectRatio;
        if (front && combiningFlip != manualHorizontalFlip) sx = -sx;
        return new Matrix44F(sx, 0f, 0f, 0f, 0f, sy, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f);
    }

    public Matrix44F projection(float nearPlane, float farPlane, float viewportAspectRatio, int screenRotation, boolean combiningFlip, boolean manualHorizontalFlip) {
        float f = (float) (1.0 / Math.tan(Math.toRadians(30.0)));
        float sx = f / viewportAspectRatio;
        if (front && combiningFlip != manualHorizontalFlip) sx = -sx;
        return new Matrix44F(
                sx, 0f, 0f, 0f,
                0f, f, 0f, 0f,
                0f, 0f, (farPlane + nearPlane) / (nearPlane - farPlane), 2f * farPlane * nearPlane / (nearPlane - farPlane),
                0f, 0f, -1f, 0f);
    }

    public void dispose() {
    }
}
