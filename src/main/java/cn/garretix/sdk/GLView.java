/*
 * Hosts an OpenGL surface that hands GL setup, resizing and drawing to an IGarreTixController, can
 * copy a screen region into a Bitmap each frame, and forwards touch events. The constructor
 * installs an EGL context factory and config chooser before the renderer. The GL thread then calls
 * the renderer, which runs initGL, resizeGL and render under a lock on the controller object, with
 * overridable hooks around them. Attaching to the window initializes and starts the controller,
 * and detaching stops and disposes it. Surface size lives in static fields shared by all
 * instances, and recording state is guarded by the view's own monitor.
 */
package cn.garretix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle;

import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import ru.talvomex.mmrs.MMRSExtensionsKt;

public class GLView extends GLSurfaceView {
    public static String TAG = "CameraAR-view";

    /**
     * Creates contexts by passing the client-version attribute held in the field below with value
     * 2, sharing no other context; destroyContext just releases the given context.
     */
    public static class ContextFactory implements EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 12440;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
        }
        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Takes the first matching config with a depth buffer of at least 16 bits, or else the first
     * match of all, and throws IllegalArgumentException when the display offers none.
     */
    public static class ConfigChooser implements EGLConfigChooser {

        /**
         * Minimum sizes for eglChooseConfig: at least 4 bits per colour channel plus
         * renderable-type value 4, with EGL_NONE ending the key-value list; public so a subclass
         * can override it.
         */
        public int[] getAttributes() {
            return new int[]{
                    EGL10.EGL_RED_SIZE, 4,
                    EGL10.EGL_GREEN_SIZE, 4,
                    EGL10.EGL_BLUE_SIZE, 4,
                    EGL10.EGL_RENDERABLE_TYPE, 4,
                    EGL10.EGL_NONE
            };
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] config_attributes = getAttributes();
            int[] temp1 = new int[1];
            // The first call passes a null array only to learn how many configs match, so the
            // second call can size its array exactly.
            egl.eglChooseConfig(display, config_attributes, null, 0, temp1);
            int configsCount = temp1[0];

            if (temp1[0] > 0) {
                EGLConfig[] configsList = new EGLConfig[configsCount];
                egl.eglChooseConfig(display, config_attributes, configsList, configsCount, temp1);
                EGLConfig successConfig = null;
                int depth = 0, r, g, b, a;

                int[] aa = new int[1];
                for (int i=0; i < configsCount; i++) {
                    EGLConfig config = configsList[i];
                    aa = new int[1];
                    // A failed attribute query counts as 0, so that config fails the depth test
                    // instead of being chosen.
                    depth = egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, aa) ? aa[0] : 0;
                    if (depth >= 16) {
                        r = egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, aa) ? aa[0] : 0;
                        g = egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, aa) ? aa[0] : 0;
                        b = egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, aa) ? aa[0] : 0;
                        a = egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, aa) ? aa[0] : 0;
                        // Logged only for RGB_888 without alpha; the first config with enough depth is taken either way
                        if ((r == 8) && (g == 8) && (b == 8) && (a == 0)) {
                            Log.w("CameraAR", "Choosed Config[?]: channels:[" + r + ", " + g + ", " + b + ", " + a + "] depth: " + depth);
                        }
                        successConfig = config;
                        break;
                    }
                }
                // No config reached 16 depth bits, so the first match is used with whatever depth
                // it has.
                if (successConfig == null) {
                    successConfig = configsList[0];
                    r = egl.eglGetConfigAttrib(display, successConfig, EGL10.EGL_RED_SIZE, aa) ? aa[0] : 0;
                    g = egl.eglGetConfigAttrib(display, successConfig, EGL10.EGL_GREEN_SIZE, aa) ? aa[0] : 0;
                    b = egl.eglGetConfigAttrib(display, successConfig, EGL10.EGL_BLUE_SIZE, aa) ? aa[0] : 0;
                    a = egl.eglGetConfigAttrib(display, successConfig, EGL10.EGL_ALPHA_SIZE, aa) ? aa[0] : 0;
                    depth = egl.eglGetConfigAttrib(display, successConfig, EGL10.EGL_DEPTH_SIZE, aa) ? aa[0] : depth;
                    Log.w("CameraAR", "Choosed Config[0]: channels:[" + r + ", " + g + ", " + b + ", " + a + "] depth: " + depth);
                }
                return successConfig;
            } else
                throw new IllegalArgumentException("fail to choose EGL configs");

        }
    }

    public void setupContextFactory() {
        this.setEGLContextFactory(new ContextFactory());
    }

    public void setupConfigShooser() {
        this.setEGLConfigChooser(new ConfigChooser());
    }
    /**
     * Left empty, so GLSurfaceView keeps its default window surface factory unless a subclass
     * overrides this.
     */
    public void setupWindowSurfaceFactory() {}

    /**
     * Posts one frame callback to the calling thread's Choreographer, so doGLFrame runs once on
     * that thread at the next frame, not on the GL thread; the callback does not re-post itself,
     * and the calling thread needs a Looper.
     */
    public void startChoerographer() {
        choerographerStarted = true;
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                doGLFrame();
            }
        });
    }

    /**
     * Time of the previous processsFPS call, initially construction time, so the first interval
     * also includes setup time.
     */
    long mStartTime = System.nanoTime();
    /**
     * Frame intervals in microseconds since the last report; 60 is only the initial capacity.
     */
    ArrayList<Long> frames = new ArrayList<Long>(60);

    /**
     * Stores the microseconds since the last call and, once the stored intervals exceed one second
     * in total, logs how many there were and starts over. At a steady 60 fps each interval is
     * about 16,667 µs, and 60 of them sum to 1,000,020, so the log reports 60.
     */
    public void processsFPS() {
        long curTime = System.nanoTime();
        long du = (curTime - mStartTime)/1000;
        mStartTime = curTime;
        frames.add(du);
        long summ = 0L;
        for (int i = 0; i < frames.size(); i++) {
            summ += frames.get(i);
        }
        if (summ > 1000000L) {

            Log.w("FPS", "GL thread fps: " + (int)frames.size() + ", " + frames );
            frames.clear();

        }
    }

    /**
     * Set from elsewhere to signal a vsync; volatile so waitVsync's polling loop sees writes from
     * another thread, and static, so every GLView shares it.
     */
    public static volatile boolean isVsync = false;

    /**
     * Sleeps for the rest of one frame at targetFPS, counted from start, a System.nanoTime value.
     * At 30 fps the budget is 33,333 µs, so with 10,000 µs elapsed it sleeps 23 ms; an overrun
     * sleeps not at all, and a targetFPS of 0 throws ArithmeticException.
     */
    public void waitToTargetFPS(long start, long targetFPS) {
        int sleepMs = (int) (((1000000L / targetFPS) - (System.nanoTime() - start)/1000) / 1000);
        if (sleepMs > 0) {
            try {
                Thread.sleep(sleepMs);
            }catch (Exception e){ }
        }
    }
    /**
     * Polls every millisecond until the flag is set, then clears it so each signal releases one
     * wait; the result is always 0.
     */
    public long waitVsync() {
        while(!isVsync) {
            try {
                Thread.sleep(1);
            }catch (Exception e){
                Log.w("FPS", "Thread.sleep(1)");
            }
        }
        isVsync = false;
        return 0;
    }
    /**
     * Holds the controller lock across both hooks and render so initGL, resizeGL, start, stop and
     * dispose cannot interleave with a frame; does nothing without a controller.
     */
    public void doGLFrame(){
        if (garreTixController == null) return;

        synchronized (garreTixController) {

            onPreRender();
            garreTixController.render();
            onPostRender();

        }

    }
    /**
     * Subclass hooks that run on the rendering thread while the controller lock is held.
     */
    public void onPreRender(){

    }
    public void onPostRender(){

    }

    /**
     * Each callback runs on the GL thread and skips all work, hooks included, when there is no
     * controller.
     */
    public void setupRenderer() {
        this.setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                if (garreTixController == null) return;

                synchronized (garreTixController) {
                    garreTixController.initGL();
                    OnSurfaceCreated(gl, config);
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                if (garreTixController == null) return;
                synchronized (garreTixController) {
                    // Stored before resizeGL so recordBitmap can flip its y coordinate using the
                    // latest height.
                    GLView.Width = width;
                    GLView.Height = height;
                    garreTixController.resizeGL(GLView.Width, GLView.Height);
                    OnSurfaceChanged(gl, width, height);
                }
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                doGLFrame();

                // Capture follows rendering so the read sees the frame just drawn, on the thread
                // where the GL context is current.
                if(isRecordingEnabled(GLView.this)){
                    triggerRecordBitmap(GLView.this);
                }

            }
        });
    }
    public static void triggerRecordBitmap(GLView self){
        self.recordBitmap();
    }

    public static boolean isRecordingEnabled(GLView self){
        return self.recordingEnabled;
    }

    public boolean getEnableRecording(){
        return this.recordingEnabled;
    }

    /**
     * Disabling frees the last capture; enabling only sets the flag, so setupRecordingArea must
     * already have allocated the buffer before the next frame reads into it.
     */
    public void enableRecording(boolean enabled){
        this.recordingEnabled = enabled;
        // The reference is cleared after recycle(), so getLastRecordedBitmap returns null until
        // the next capture.
        synchronized (this) {
            if (!this.recordingEnabled && this.lastBitmap!=null){
                this.lastBitmap.recycle();
                this.lastBitmap = null;
            }
        }
    }

    /**
     * Checked after every drawn frame.
     */
    private boolean recordingEnabled = false;
    /**
     * Latest capture, replaced on each recorded frame; guarded by this view's monitor.
     */
    private Bitmap lastBitmap;
    /**
     * Destination for glReadPixels, holding width times height ints, one per RGBA pixel.
     */
    private IntBuffer lastBitmapBuffer;
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    /**
     * Capture rectangle with y measured from the top of the surface.
     */
    private int recordingAreaX = 0;
    private int recordingAreaY = 0;
    private int recordingAreaWidth = 0;
    private int recordingAreaHeight = 0;

    /**
     * Reallocates the buffer only when the pixel count changes, so going from 100x200 to 200x100
     * keeps the same 20,000-int array. On a reallocation the old capture is dropped without being
     * recycled.
     */
    public void setupRecordingArea(int x, int y, int width, int height) {
        synchronized (this) {
            recordingAreaX = x;
            recordingAreaY = y;
            recordingAreaWidth = width;
            recordingAreaHeight = height;
            if (lastBitmapBuffer == null || ((recordingAreaWidth * recordingAreaHeight) != lastBitmapBuffer.array().length)) {
                lastBitmapBuffer = IntBuffer.wrap(new int[recordingAreaWidth * recordingAreaHeight]);
                lastBitmap = null;
            }
        }
    }

    /**
     * Runs on the GL thread: reads the area into the buffer, builds a new Bitmap from it and logs
     * its size and first pixel. Any exception is printed, and that frame's capture is skipped.
     */
    private void recordBitmap(){
        try {
            Bitmap bitmap;
            int p;
            // Read the recording area from the GL framebuffer (origin at the bottom left)
            synchronized (this) {
                // GL rows count from the bottom, so the top-down y becomes Height - y - height:
                // with Height 1920, y 100 and height 500 the read starts at row 1320.
                GLES20.glReadPixels(recordingAreaX, Height - recordingAreaY - recordingAreaHeight, recordingAreaWidth, recordingAreaHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, lastBitmapBuffer);
                // createBitmap copies the int array, so the buffer can be reused next frame
                // without changing this Bitmap; the previous Bitmap is not recycled here.
                bitmap = lastBitmap = Bitmap.createBitmap(lastBitmapBuffer.array(), recordingAreaWidth, recordingAreaHeight, Bitmap.Config.ARGB_8888);

                // Sampled inside the lock, before enableRecording(false) on another thread can
                // recycle the bitmap.
                p = bitmap.getPixel(0,0);
            }

            Log.w(TAG, "recordBitmap() lastBitmap: (x: " + recordingAreaX + ", y: " + recordingAreaY + ", size: [" + bitmap.getWidth() + " x " + bitmap.getHeight() + "] )"
                    + " firstPixel(0,0): ARGB:[" + ((p >> 24) & 0xff) + ", " + ((p >> 16) & 0xff) +  ", " + ((p >> 8) & 0xff) + ", " + (p & 0xff) + "], bitmap:" + bitmap);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored Bitmap itself, not a copy, and a later enableRecording(false) may recycle
     * it.
     */
    public Bitmap getLastRecordedBitmap(){
        synchronized (this) {
            return lastBitmap;
        }
    }

    /**
     * Subclass hook called after resizeGL while the controller lock is held; OnSurfaceCreated
     * below likewise follows initGL.
     */
    public void OnSurfaceChanged(GL10 gl, int width, int height){

    }
    public void OnSurfaceCreated(GL10 gl, EGLConfig config){

    }

    /**
     * Places this surface above other SurfaceViews' media surfaces but still behind the window
     * itself.
     */
    public void setupZOrder() {
        this.setZOrderMediaOverlay(true);
    }

    public GLView(Context context, IGarreTixController controller)
    {
        super(context);

        Log.w(TAG, "GLView {" + this.getId() + "} onCreate start");

        // Factory and chooser must be installed before setupRenderer, because GLSurfaceView
        // refuses them once the renderer has started its GL thread.
        setupContextFactory();
        setupConfigShooser();
        setupWindowSurfaceFactory();
        this.garreTixController = controller;
        setupRenderer();
        setupZOrder();

        Log.w(TAG, "GLView {" + this.getId() + "} onCreate end");
    }

    @Override
    public void onAttachedToWindow(){
        Log.w(TAG, "GLView {" + this.getId() + "} onAttachedToWindow start");
        super.onAttachedToWindow();

        // The controller is started only when initialize reports success.
        if (garreTixController == null) return;

        synchronized (garreTixController) {
            if (garreTixController.initialize()) { garreTixController.start(); }
        }

        Log.w(TAG, "GLView {" + this.getId() + "} onAttachedToWindow end");
    }

    @Override
    public void onDetachedFromWindow(){
        Log.w(TAG, "GLView {" + this.getId() + "} onDetachedFromWindow start garreTixController: " + garreTixController);
        if (garreTixController == null) return;

        // Waits on the controller lock for any frame in progress; stop precedes dispose, and both
        // run before super.onDetachedFromWindow shuts down the GL thread.
        synchronized (garreTixController) {
            Log.w(TAG, "GLView {" + this.getId() + "} onDetachedFromWindow synchronized (garreTixController) {garreTixController.stop()} start");
            garreTixController.stop();
            Log.w(TAG, "GLView {" + this.getId() + "} onDetachedFromWindow synchronized (garreTixController) {garreTixController.stop()} end");
            Log.w(TAG, "GLView {" + this.getId() + "} onDetachedFromWindow synchronized (garreTixController) {garreTixController.dispose()} start");
            garreTixController.dispose();
            Log.w(TAG, "GLView {" + this.getId() + "} onDetachedFromWindow synchronized (garreTixController) {garreTixController.dispose()} end");
        }
        Log.w(TAG, "GLView {" + this.getId() + "} onDetachedFromWindow super.onDetachedFromWindow(); start");
        super.onDetachedFromWindow();
        Log.w(TAG, "GLView {" + this.getId() + "} onDetachedFromWindow super.onDetachedFromWindow(); end");
        Log.w(TAG, "GLView {" + this.getId() + "} onDetachedFromWindow end");
    }

    @Override
    public void onResume() {
        Log.w(TAG, "GLView {" + this.getId() + "} onResume start");
        super.onResume();

        // The engine resumes after the GL thread does, and onPause mirrors this by pausing the
        // engine before the GL thread.
        EasyARX.Companion.engineOnResume();

        Log.w(TAG, "GLView {" + this.getId() + "} onResume end");
    }

    @Override
    public void onPause() {
        Log.w(TAG, "GLView {" + this.getId() + "} onPause start");

        EasyARX.Companion.engineOnPause();
        super.onPause();

        Log.w(TAG, "GLView {" + this.getId() + "} onPause end");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is passed under ACTION_ALL, then by masked action under one more key:
        // pointer-down joins ACTION_DOWN, cancel joins ACTION_UP, and pointer-up, hover and other
        // actions get no second call. Returning true keeps this view receiving the rest of each
        // gesture.
        Lifecycle.State state = Lifecycle.State.STARTED;

        MMRSExtensionsKt.setValue("ACTION_ALL", event, state);

        int act = event.getActionMasked();
        Log.w(TAG, "ALL MotionEvent " + this.int2MotionAction(act) + " touchesCount: " + event.getPointerCount());

        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                MMRSExtensionsKt.setValue("ACTION_DOWN", event, state);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                MMRSExtensionsKt.setValue("ACTION_UP", event, state);
                break;
            case MotionEvent.ACTION_MOVE:
                MMRSExtensionsKt.setValue("ACTION_MOVE", event, state);
                break;
        }
        return true;
    }

    /**
     * Names a masked action for logging; unknown values return their number, so 99 gives
     * ACTION_UNDEFINED(99).
     */
    public String int2MotionAction(int status) {
        switch (status) {
            case MotionEvent.ACTION_CANCEL:
                return "ACTION_CANCEL";
            case MotionEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case MotionEvent.ACTION_UP:
                return "ACTION_UP";
            case MotionEvent.ACTION_MOVE:
                return "ACTION_MOVE";
            case MotionEvent.ACTION_OUTSIDE:
                return "ACTION_OUTSIDE";
            case MotionEvent.ACTION_HOVER_ENTER:
                return "ACTION_HOVER_ENTER";
            case MotionEvent.ACTION_HOVER_EXIT:
                return "ACTION_HOVER_EXIT";
            case MotionEvent.ACTION_HOVER_MOVE:
                return "ACTION_HOVER_MOVE";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "ACTION_POINTER_DOWN";
            case MotionEvent.ACTION_POINTER_UP:
                return "ACTION_POINTER_UP";
            case MotionEvent.ACTION_BUTTON_PRESS:
                return "ACTION_BUTTON_PRESS";
            case MotionEvent.ACTION_BUTTON_RELEASE:
                return "ACTION_BUTTON_RELEASE";
            case MotionEvent.ACTION_SCROLL: // Or MotionEvent.ACTION_POINTER_INDEX_SHIFT or MotionEvent.BUTTON_BACK:
                return "ACTION_SCROLL or ACTION_POINTER_INDEX_SHIFT or BUTTON_BACK";
        }
        return "ACTION_UNDEFINED(" + status + ")";
    }
    /**
     * Read by each callback when it runs; the object also serves as the lock between the GL thread
     * and the lifecycle methods.
     */
    public IGarreTixController garreTixController;
    private boolean choerographerStarted = false;


    /**
     * Last size passed to onSurfaceChanged, 0 before the first surface; static, so with several
     * views the most recent change applies to all of them.
     */
    public static int Width = 0;
    public static int Height = 0;

    /**
     * Reports the shared static size, which may come from another GLView when several exist.
     */
    public Point getGLSurfaceSize(){
        return new Point(GLView.Width, GLView.Height);
    }

    /**
     * Fills rect with the view's visible area in screen coordinates; the boolean result of
     * getGlobalVisibleRect is discarded.
     */
    public void getGlobalRect(Rect rect){
        this.getGlobalVisibleRect(rect);
    }

}
