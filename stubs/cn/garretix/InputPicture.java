// Part of the stand-in for the native AR SDK (libGarreTix.so): turns an input image (file or
// Bitmap) into the camera's pixel formats (luminance, NV21) and a content key used to decide
// whether a loaded image target is what the camera sees.
package cn.garretix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.zip.CRC32;

final class InputPicture {
    /** Longest side of a decoded picture; larger inputs are scaled down, like a camera preview size. */
    static final int MAX_SIDE = 1280;

    final int width;
    final int height;
    final byte[] luma;
    final long key;
    /** CRC of the image file's bytes when the picture came from a file, else -1. */
    long fileKey = -1;
    private byte[] nv21;

    private InputPicture(int width, int height, byte[] luma) {
        this.width = width;
        this.height = height;
        this.luma = luma;
        CRC32 crc = new CRC32();
        crc.update(luma);
        this.key = (crc.getValue() << 24) ^ ((long) width << 12) ^ height;
    }

    static InputPicture fromFile(String path) {
        if (path == null) return null;
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null) return null;
        InputPicture pic = fromBitmap(bmp);
        if (pic != null) {
            try {
                CRC32 crc = new CRC32();
                crc.update(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath()));
                pic.fileKey = crc.getValue();
            } catch (java.io.IOException ignored) {
            }
        }
        return pic;
    }

    /** Same image: same file content when both came from files, else same pixels. */
    boolean sameImageAs(InputPicture other) {
        if (fileKey >= 0 && other.fileKey >= 0) return fileKey == other.fileKey;
        return key == other.key;
    }

    static InputPicture fromBitmap(Bitmap src) {
        if (src == null || src.getWidth() <= 0 || src.getHeight() <= 0) return null;
        Bitmap bmp = src;
        int max = Math.max(src.getWidth(), src.getHeight());
        if (max > MAX_SIDE) {
            float k = MAX_SIDE / (float) max;
            bmp = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * k)),
                    Math.max(1, Math.round(src.getHeight() * k)), true);
        }
        int w = bmp.getWidth() & ~1;
        int h = bmp.getHeight() & ~1;
        if (w == 0 || h == 0) return null;
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            y[i] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
        }
        InputPicture pic = new InputPicture(w, h, y);
        pic.nv21 = toNv21(argb, y, w, h);
        return pic;
    }

    /** Y plane followed by interleaved V/U at half resolution. */
    private static byte[] toNv21(int[] argb, byte[] y, int w, int h) {
        byte[] out = new byte[w * h * 3 / 2];
        System.arraycopy(y, 0, out, 0, y.length);
        int uv = w * h;
        for (int j = 0; j < h; j += 2) {
            for (int i = 0; i < w; i += 2) {
                int p = argb[j * w + i];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                out[uv++] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                out[uv++] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
            }
        }
        return out;
    }

    Image nv21Image() {
        return new Image(nv21, Image.FORMAT_NV21, width, height);
    }

    Image grayImage() {
        return new Image(luma, Image.FORMAT_GRAY, width, height);
    }
}
