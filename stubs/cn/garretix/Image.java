// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.Image: pixel data with its format
// (PixelFormat codes of the SDK: 1 Gray, 2 YUV_NV21). The first width*height bytes are luminance.
package cn.garretix;

public class Image {
    public static final int FORMAT_GRAY = 1;
    public static final int FORMAT_NV21 = 2;

    private final byte[] bytes;
    private final int format;
    private final int width;
    private final int height;

    Image(byte[] bytes, int format, int width, int height) {
        this.bytes = bytes;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int format() {
        return format;
    }

    public Buffer buffer() {
        return new Buffer(bytes);
    }

    public void dispose() {
    }
}
