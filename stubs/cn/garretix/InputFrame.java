// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.InputFrame: one camera frame
// (the input image as NV21) with its camera parameters.
package cn.garretix;

public class InputFrame {
    private final int index;
    final InputPicture picture;
    private final CameraParameters parameters;

    InputFrame(int index, InputPicture picture, CameraParameters parameters) {
        this.index = index;
        this.picture = picture;
        this.parameters = parameters;
    }

    public int index() {
        return index;
    }

    public Image image() {
        return picture.nv21Image();
    }

    public CameraParameters cameraParameters() {
        return parameters;
    }

    public void dispose() {
    }
}
