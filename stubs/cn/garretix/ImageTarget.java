// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.ImageTarget: an image marker. The
// stand-in tracks it when the camera's input image has the same pixels.
package cn.garretix;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ImageTarget extends Target {
    final InputPicture picture;
    private final float scale;

    private ImageTarget(String name, InputPicture picture, float scale) {
        super(name);
        this.picture = picture;
        this.scale = scale;
    }

    /** storageType 2 = absolute path. Null when the file can't be read as an image. */
    public static ImageTarget createFromImageFile(String path, int storageType, String name, String uid, String meta, float scale) {
        if (path == null || !new File(path).isFile()) return null;
        InputPicture pic = InputPicture.fromFile(path);
        if (pic == null) return null;
        return new ImageTarget(name, pic, scale);
    }

    public List<Image> images() {
        return Collections.singletonList(picture.grayImage());
    }

    public float scale() {
        return scale;
    }
}
