package ru.talvomex.mmrs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Host part for the AR renderers (EngineTest): a device's GL driver names each program and shader
 * it creates and answers an empty info log for one that built, where Robolectric's GLES20 gives 0
 * and null.
 */
@Implements(GLES20.class)
public class GlDriverShadow extends ShadowGLES20 {
    private static int names = 0;

    @Implementation
    protected static int glCreateProgram() {
        return ++names;
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return ++names;
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return "";
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "";
    }
}
