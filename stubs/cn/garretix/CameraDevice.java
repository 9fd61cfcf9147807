// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.CameraDevice. There is no camera
// off device: the frames are the image given as input, set with setInputImagePath/setInputBitmap
// (or the system property "garretix.input", an image file path). While the camera is started,
// every frame the pipeline pulls is a new camera frame (new index) showing that image.
package cn.garretix;

import android.graphics.Bitmap;

public class CameraDevice extends Node {
    private static final Object inputLock = new Object();
    private static String inputPath;
    private static InputPicture inputPicture;
    private static boolean inputFromProperty;

    /** The camera shows the image in this file from the next frame on; null shows nothing. */
    public static void setInputImagePath(String path) {
        synchronized (inputLock) {
            inputPath = path;
            inputPicture = InputPicture.fromFile(path);
            inputFromProperty = true;
        }
    }

    /** The camera shows this bitmap from the next frame on; null shows nothing. */
    public static void setInputBitmap(Bitmap bitmap) {
        synchronized (inputLock) {
            inputPath = null;
            inputPicture = InputPicture.fromBitmap(bitmap);
            inputFromProperty = true;
        }
    }

    public static String getInputImagePath() {
        synchronized (inputLock) {
            return inputPath;
        }
    }

    private static InputPicture currentPicture() {
        synchronized (inputLock) {
            if (!inputFromProperty) {
                inputFromProperty = true;
                String p = System.getProperty("garretix.input");
                if (p != null && !p.isEmpty()) {
                    inputPath = p;
                    inputPicture = InputPicture.fromFile(p);
                }
            }
            return inputPicture;
        }
    }

    private static int nextIndex = 0;

    private final InputFrameSource source = new InputFrameSource(this);
    private boolean opened = false;
    private boolean started = false;
    private int type = 1;
    private boolean torch = false;
    private int focusMode = 0;
    private Vec2I size = new Vec2I(1280, 960);
    private long lastRound = -1;
    private InputFrame lastFrame;

    CameraDevice() {
    }

    /** 1 back camera, 2 front camera. The stand-in has one input for both. */
    public boolean openWithPreferredType(int cameraDeviceType) {
        type = cameraDeviceType;
        opened = true;
        return true;
    }

    public void setSize(Vec2I size) {
        this.size = size;
    }

    public boolean setFocusMode(int focusMode) {
        this.focusMode = focusMode;
        return true;
    }

    public void setAndroidCameraApiType(int type) {
    }

    public boolean setFlashTorchMode(boolean on) {
        torch = on;
        return true;
    }

    public void setBufferCapacity(int capacity) {
    }

    public boolean start() {
        if (!opened) return false;
        started = true;
        return true;
    }

    public void stop() {
        started = false;
    }

    public void dispose() {
        started = false;
        opened = false;
    }

    public InputFrameSource inputFrameSource() {
        return source;
    }

    @Override
    InputFrame pullInput(long round) {
        if (!started) return null;
        if (round == lastRound) return lastFrame;
        lastRound = round;
        InputPicture pic = currentPicture();
        if (pic == null) {
            lastFrame = null;
        } else {
            int index;
            synchronized (CameraDevice.class) {
                index = ++nextIndex;
            }
            lastFrame = new InputFrame(index, pic, new CameraParameters(pic.width, pic.height, type == 2));
        }
        return lastFrame;
    }
}
