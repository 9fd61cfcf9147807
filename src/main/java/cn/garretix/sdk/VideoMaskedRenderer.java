/*
 * Draws a video frame on a marker-sized quad with OpenGL ES, taking each pixel's alpha from a
 * separate mask texture multiplied by a fade value. init builds the shader program, four vertex
 * buffers, an index buffer and two textures. render then runs every frame: it sizes the video
 * once, after the video is prepared, and refreshes the position, video UV, mask UV and crop UV
 * buffers before a single indexed draw. The mask UVs are the unit square moved, scaled and rotated
 * by the layout, through matrices kept across calls. The same values feed the crop test, so parts
 * of the quad outside the mask's area come out fully transparent. Marker size, video size, layout
 * and most GL handles are fields inherited from VideoRenderer and shared with its methods.
 */
package cn.garretix.sdk;

import kotlin.ranges.RangesKt;

import android.opengl.GLES20;
import android.opengl.GLES31;
import android.util.Log;

import api.model.IndexModel;

import cn.garretix.Matrix44F;
import cn.garretix.Vec2F;
import cn.garretix.Vec2I;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import render.GlGeometry;

import ru.talvomex.mmrs.cameraeasyar2.material.MatrixKtKt;
import app.camera.OjivaykaChecksKt;
import ru.talvomex.mmrs.MMRSExtensionsKt;

import kotlin.ranges.IntProgression;

public class VideoMaskedRenderer extends VideoRenderer {
    /**
     * Attribute location of uv3, filled by init; uv3 carries the crop coordinates tested in the
     * fragment shader.
     */
    protected int crop_uv_attribute_gld;
    /**
     * Uniform location of cropOpacity; render sets it to 0 every frame, so fragments whose uv3
     * leaves the 0..1 square get zero alpha.
     */
    protected int cropOpacity_gld;
    protected int mask_uv_attribute_gld;
    /**
     * Passes the three UV sets through unchanged and places each vertex by multiplying it by PTL,
     * which render uploads from the inherited PTL field.
     */
    public String vert_code = "uniform mat4 PTL;\nattribute vec4 coord;\nattribute vec2 uv1;\nattribute vec2 uv2;\nattribute vec2 uv3;\nvarying vec2 vuv1;\nvarying vec2 vuv2;\nvarying vec2 vuv3;\nvoid main(void) {\n   vuv1 = uv1;\n   vuv2 = uv2;\n   vuv3 = uv3;\n   gl_Position = PTL*coord;\n}\n";
    /**
     * The output alpha ignores the video's own alpha: it is the mask alpha times fade, multiplied
     * again by cropOpacity when vuv3 lies outside the unit square. The constructor rewrites the
     * texture sampler line by exact text, so that line must keep its wording.
     */
    protected String mask_fragment_shader_string = "#ifdef GL_ES\nprecision highp float;\n#endif\nvarying vec2 vuv1;\nvarying vec2 vuv2;\nvarying vec2 vuv3;\nuniform sampler2D texture;\nuniform sampler2D masktex;\nuniform float fade;\nuniform float cropOpacity;\nvoid main(void) {\n     vec4 c = texture2D(texture, vuv1);\n     vec4 cm = texture2D(masktex, vuv2);\n     c.a = cm.a * fade;\n     if(vuv3.x < 0.0 || vuv3.y < 0.0 || vuv3.x > 1.0 || vuv3.y > 1.0){\n        c.a *= cropOpacity;\n     }\n     gl_FragColor = c;\n}";
    /**
     * Transform applied to the mask UVs; it is reset to identity and rebuilt each time
     * updateUV2Buffer is asked to recompute.
     */
    protected float[] maskMatrix = MatrixKtKt.identity(null);
    /**
     * Four (u, v) pairs, one per quad vertex; after a recompute they hold transformed values and
     * are uploaded both as uv2 and as uv3.
     */
    protected float[] mask_uvs = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    /**
     * Maps the unit UV square onto marker-space positions centred on the origin; pos2uvM44 below
     * is its inverse, and both are filled by recalculateUV2POSMatrixes.
     */
    private float[] uv2posM44 = MatrixKtKt.identity(null);
    private float[] pos2uvM44 = MatrixKtKt.identity(null);
    private boolean uv2posCalculationDone = false;

    public VideoMaskedRenderer(IndexModel indexModel, int i) {
        super(indexModel, i, false);
        // The extension directive must come before other shader code, so it is prepended. The
        // replace is an exact text match: if it misses, the shader keeps a plain sampler2D for the
        // video. masktex is untouched because its line differs.
        String sb = "#extension GL_OES_EGL_image_external : require\n" +
                this.mask_fragment_shader_string;
        this.mask_fragment_shader_string = sb.replace("uniform sampler2D texture;", "uniform samplerExternalOES texture;");
    }

    /**
     * Folds in a shift of -0.5 on both axes, a y flip and a scale by the marker size, in that
     * order. With a 2 x 1 marker, UV (1, 0) becomes (0.5, -0.5), then (0.5, 0.5), then (1, 0.5).
     * The flag stops this from running again, so the matrices keep the marker size seen on the
     * first call.
     */
    private void recalculateUV2POSMatrixes() {
        this.uv2posM44 = MatrixKtKt.identity(this.uv2posM44);
        float[] translate = MatrixKtKt.identity(null);
        MatrixKtKt.translate(translate, -0.5f, -0.5f, 0.0f);
        float[] scale = MatrixKtKt.identity(null);
        MatrixKtKt.scale(scale, 1.0f, -1.0f, 1.0f);
        float[] scale2 = MatrixKtKt.identity(null);
        MatrixKtKt.scale(scale2, this.markerSize[0], this.markerSize[1], 1.0f);
        MatrixKtKt.multiply(translate, this.uv2posM44, this.uv2posM44);
        MatrixKtKt.multiply(scale, this.uv2posM44, this.uv2posM44);
        MatrixKtKt.multiply(scale2, this.uv2posM44, this.uv2posM44);
        this.pos2uvM44 = MatrixKtKt.identity(this.pos2uvM44);
        MatrixKtKt.invert(this.uv2posM44, this.pos2uvM44);
        this.uv2posCalculationDone = true;
    }

    /**
     * Fills videoWidth and videoHeight only when the video is prepared and both are still 0; f, f2
     * are the marker width and height and f3 their aspect. Missing or implausible sides are
     * derived from that aspect, and when both are missing the longer marker side gets 1024: a 2 x
     * 1 marker with no video size gives 1024 x 512. Every branch leaves at least one side nonzero,
     * so later calls skip the block.
     */
    private void updateLayoutIfNeed(Vec2F vec2F, float f, float f2) {
        RenreBex renreBex = this.video;
        if (renreBex != null && renreBex.prepared && this.videoWidth == 0.0f && this.videoHeight == 0.0f) {
            renreBex.setMarkerSize(vec2F);
            Vec2I videoSize = this.video.getSize();
            if (videoSize != null) {
                this.videoWidth = videoSize.data[0];
                this.videoHeight = videoSize.data[1];
            }
            float f3 = f / f2;
            // Height-to-width ratio with the divisor clamped to at least 1. A ratio above 8 is
            // treated like a missing width: a 100 x 1000 video gives 10, so the width becomes f3 *
            // 1000.
            float max = this.videoHeight / Math.max(this.videoWidth, 1.0f);
            float f4 = this.videoWidth;
            if (f4 <= 0.0f && this.videoHeight > 0.0f) {
                this.videoWidth = f3 * this.videoHeight;
            } else if (max > 8.0f && this.videoHeight > 0.0f) {
                this.videoWidth = f3 * this.videoHeight;
            } else if (f4 > 0.0f && this.videoHeight <= 0.0f) {
                this.videoHeight = f4 / f3;
            } else if (f4 <= 0.0f && this.videoHeight <= 0.0f) {
                if (f > f2) {
                    this.videoWidth = 1024.0f;
                    this.videoHeight = 1024.0f / f3;
                } else {
                    this.videoHeight = 1024.0f;
                    this.videoWidth = 1024.0f * f3;
                }
            }
            // The UV matrix result is kept so updateUV1Buffer retries the request while it is 0.
            updateLayoutByFitLerp();
            this.requestedMatrixSuccess = requestUVMatrix();
        }
    }

    /**
     * Rebuilds the quad each frame as a marker-sized rectangle centred on the origin, with corners
     * (+x,+y), (+x,-y), (-x,-y), (-x,+y), scaled by effectExtraScale on both axes. fArr is the
     * data of the second matrix given to render. Its element 14 goes to applyExtraOffset unless
     * the data has a y value and no video marker.
     */
    private void updatePOSBuffer(float f, float f2, float[] fArr) {
        GLES20.glBindBuffer(GLES31.GL_ARRAY_BUFFER, this.position_buffer_gld);
        float f3 = this.effectExtraScale;
        float[] fArr2 = {f3, f3};
        float[][] corners = {new float[]{f * 0.5f, f2 * 0.5f, 0.0f}, new float[]{f * 0.5f, (-f2) * 0.5f, 0.0f}, new float[]{(-f) * 0.5f, (-f2) * 0.5f, 0.0f}, new float[]{(-f) * 0.5f, f2 * 0.5f, 0.0f}};
        applySuperScale(corners, fArr2);
        if (!OjivaykaChecksKt.hasYValue(this.data) || OjivaykaChecksKt.hasVideoMarker(this.data)) {
            applyExtraOffset(corners, fArr[14]);
        }
        Buffer buffer = FloatBuffer.wrap(flatten(corners));
        GLES20.glBindBuffer(GLES31.GL_ARRAY_BUFFER, this.position_buffer_gld);
        // The size is in bytes: limit() counts floats at 4 bytes each, so 12 floats give 48.
        // DYNAMIC_DRAW fits data rewritten every frame.
        GLES20.glBufferData(GLES31.GL_ARRAY_BUFFER, buffer.limit() * 4, buffer, GLES31.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES31.GL_ARRAY_BUFFER, this.position_buffer_gld);
        GLES20.glEnableVertexAttribArray(this.position_attribute_gld);
        // Three floats per vertex, tightly packed, read from offset 0 of the bound buffer.
        GLES20.glVertexAttribPointer(this.position_attribute_gld, 3, 5126, false, 0, 0);
    }

    /**
     * Retries the inherited UV matrix request while it has returned 0, and uploads the matrix
     * while needSetupVideoTextureUV is set and one exists. It then points uv1 at the video UV
     * buffer without writing that buffer itself.
     */
    private void updateUV1Buffer() {
        if (this.requestedMatrixSuccess == 0) {
            this.requestedMatrixSuccess = requestUVMatrix();
        }
        if (this.needSetupVideoTextureUV && this.uvMatrix != null) {
            uploadUVMatrix();
        }
        GLES20.glBindBuffer(GLES31.GL_ARRAY_BUFFER, this.video_uv_buffer_gld);
        GLES20.glEnableVertexAttribArray(this.video_uv_attribute_gld);
        GLES20.glVertexAttribPointer(this.video_uv_attribute_gld, 2, 5126, false, 0, 0);
    }

    /**
     * Always binds uv2 to the mask UV buffer and re-uploads mask_uvs. Only when z is true does it
     * first recompute them; otherwise the values from the last recompute are sent again.
     */
    private void updateUV2Buffer(boolean z) {
        GLES20.glBindBuffer(GLES31.GL_ARRAY_BUFFER, this.mask_uv_buffer_gld);
        GLES20.glEnableVertexAttribArray(this.mask_uv_attribute_gld);
        GLES20.glVertexAttribPointer(this.mask_uv_attribute_gld, 2, 5126, false, 0, 0);
        if (z) {
            this.mask_uvs[0] = 0.0f;
            this.mask_uvs[1] = 0.0f;
            this.mask_uvs[2] = 0.0f;
            this.mask_uvs[3] = 1.0f;
            this.mask_uvs[4] = 1.0f;
            this.mask_uvs[5] = 1.0f;
            this.mask_uvs[6] = 1.0f;
            this.mask_uvs[7] = 0.0f;
            // The composed matrix sends a UV to marker position, scales it by the layout size,
            // rotates it, moves it to the layout centre and turns it back into a UV. getLayout()
            // gives x, y, width and height as fractions of the marker, with y growing downward,
            // and an angle in degrees at index 4.
            this.maskMatrix = MatrixKtKt.identity(this.maskMatrix);
            if (!this.uv2posCalculationDone) {
                recalculateUV2POSMatrixes();
            }
            MatrixKtKt.multiply(this.uv2posM44, this.maskMatrix, this.maskMatrix);
            getLayout();
            float[] rotate = MatrixKtKt.identity(null);
            // The angle is negated before the degrees-to-radians conversion, so 90 becomes about
            // -1.5708.
            MatrixKtKt.rotate(rotate, 0.0f, 0.0f, 1.0f, (-getLayout()[4]) * 3.1415927f / 180.0f);
            float[] scale = MatrixKtKt.identity(null);
            MatrixKtKt.scale(scale, getLayout()[2], getLayout()[3], 1.0f);
            float[] translate = MatrixKtKt.identity(null);
            // Offset from the marker centre to the layout centre, in marker units. Layout (0.25,
            // 0.25, 0.5, 0.5) on a 2 x 1 marker gives (0.5 - 0.5) * 2 = 0 and (0.25 - 0.25) * 1 =
            // 0, so only the 0.5 scale acts. The corner UVs (0, 0) and (1, 1) then become (0.25,
            // 0.25) and (0.75, 0.75).
            MatrixKtKt.translate(translate, ((getLayout()[0] + (getLayout()[2] * 0.5f)) - 0.5f) * this.markerSize[0], ((0.5f - getLayout()[1]) - (getLayout()[3] * 0.5f)) * this.markerSize[1], 0.0f);
            // Each multiply folds the next transform on top, so scale, rotate and translate apply
            // in that order, and pos2uvM44 goes last so the result maps UV to UV.
            MatrixKtKt.multiply(scale, this.maskMatrix, this.maskMatrix);
            MatrixKtKt.multiply(rotate, this.maskMatrix, this.maskMatrix);
            MatrixKtKt.multiply(translate, this.maskMatrix, this.maskMatrix);
            MatrixKtKt.multiply(this.pos2uvM44, this.maskMatrix, this.maskMatrix);
            float[] matrix = this.maskMatrix;
            float[] uvs = this.mask_uvs;
            if (matrix != null && uvs != null) {
                // transform each (u, v) pair of the mask UVs by the mask matrix
                IntProgression progression = RangesKt.step(RangesKt.until(0, uvs.length), 2);
                // Visits the even indices 0, 2, 4, 6 and stops after the last one. z = 0 and w = 1
                // make each pair a point, so the translation part applies.
                int index = progression.getFirst();
                int last = progression.getLast();
                int step = progression.getStep();
                if (step > 0 && index <= last || step < 0 && last <= index) {
                    while (true) {
                        float[] result = {0.0f, 0.0f, 0.0f, 1.0f};
                        float u = uvs[index];
                        int next = index + 1;
                        MatrixKtKt.projectVector(matrix, new float[]{u, uvs[next], 0.0f, 1.0f}, result);
                        uvs[index] = result[0];
                        uvs[next] = result[1];
                        if (index == last) {
                            break;
                        }
                        index += step;
                    }
                }
            }
        }
        // Eight floats, 32 bytes, into the mask UV buffer bound at the top of the method.
        Buffer buffer = FloatBuffer.wrap(this.mask_uvs);
        GLES20.glBufferData(GLES31.GL_ARRAY_BUFFER, buffer.limit() * 4, buffer, GLES31.GL_STATIC_DRAW);
    }

    /**
     * Uploads the same mask_uvs as uv3, so the crop test in the shader makes transparent every
     * fragment whose mask coordinate leaves 0..1. Without it, edge clamping would stretch the
     * mask's border alpha across the rest of the quad.
     */
    private void updateUV3Buffer() {
        GLES20.glBindBuffer(GLES31.GL_ARRAY_BUFFER, this.uv3_buffer_gld);
        GLES20.glEnableVertexAttribArray(this.crop_uv_attribute_gld);
        GLES20.glVertexAttribPointer(this.crop_uv_attribute_gld, 2, 5126, false, 0, 0);
        Buffer buffer = FloatBuffer.wrap(this.mask_uvs);
        GLES20.glBufferData(GLES31.GL_ARRAY_BUFFER, buffer.limit() * 4, buffer, GLES31.GL_STATIC_DRAW);
    }

    @Override // cn.garretix.sdk.VideoRenderer
    public void dispose() {
        // Releases the inherited resources first, then the mask texture; zeroing the id keeps a
        // second dispose from deleting it again.
        super.dispose();
        int i = this.mask_texture_id;
        if (i != 0) {
            GLES20.glDeleteTextures(1, new int[]{i}, 0);
            this.mask_texture_id = 0;
        }
    }

    @Override // cn.garretix.sdk.VideoRenderer
    public void init() {
        this.fade = 0.0f;
        MMRSExtensionsKt.glPrintError("beefor initGl", TAAG, "");
        int glCreateProgram = GLES20.glCreateProgram();
        this.program_box = glCreateProgram;
        Log.w(TAAG, GLES20.glGetProgramInfoLog(glCreateProgram));
        int glCreateShader = GLES20.glCreateShader(GLES31.GL_VERTEX_SHADER);
        this.vertShader = glCreateShader;
        GLES20.glShaderSource(glCreateShader, this.vert_code);
        GLES20.glCompileShader(this.vertShader);
        MMRSExtensionsKt.glPrintError("after initGl glCompileShader vert", TAAG, "");
        int glCreateShader2 = GLES20.glCreateShader(GLES31.GL_FRAGMENT_SHADER);
        this.fragShader = glCreateShader2;
        GLES20.glShaderSource(glCreateShader2, this.mask_fragment_shader_string);
        GLES20.glCompileShader(this.fragShader);
        MMRSExtensionsKt.glPrintError("after initGl glCompileShader fragment_shader_string", TAAG, "");
        GLES20.glAttachShader(this.program_box, this.vertShader);
        MMRSExtensionsKt.glPrintError("after initGl glAttachShader vert", TAAG, "");
        GLES20.glAttachShader(this.program_box, this.fragShader);
        MMRSExtensionsKt.glPrintError("after initGl glAttachShader fragment_shader_string", TAAG, "");
        GLES20.glLinkProgram(this.program_box);
        MMRSExtensionsKt.glPrintError("after initGl glLinkProgram program_box", TAAG, "");
        Log.e(TAAG, GLES20.glGetProgramInfoLog(this.program_box));
        // The program must be current before the glUniform calls below, which set values on the
        // current program.
        GLES20.glUseProgram(this.program_box);
        MMRSExtensionsKt.glPrintError("after initGl useProgramm", TAAG, "");
        this.position_attribute_gld = GLES20.glGetAttribLocation(this.program_box, "coord");
        this.video_uv_attribute_gld = GLES20.glGetAttribLocation(this.program_box, "uv1");
        this.mask_uv_attribute_gld = GLES20.glGetAttribLocation(this.program_box, "uv2");
        this.crop_uv_attribute_gld = GLES20.glGetAttribLocation(this.program_box, "uv3");
        this.ptl_box = GLES20.glGetUniformLocation(this.program_box, "PTL");
        this.fade_box = GLES20.glGetUniformLocation(this.program_box, "fade");
        this.cropOpacity_gld = GLES20.glGetUniformLocation(this.program_box, "cropOpacity");
        MMRSExtensionsKt.glPrintError("after initGl glGetUniformLocation ", TAAG, "");
        Log.e(TAAG, GLES20.glGetProgramInfoLog(this.program_box));
        this.position_buffer_gld = generateOneBuffer();
        GLES20.glBindBuffer(GLES31.GL_ARRAY_BUFFER, this.position_buffer_gld);
        // Unit quad used until updatePOSBuffer replaces it with the marker-sized one on each
        // render.
        Buffer floatBuffer = FloatBuffer.wrap(flatten(new float[][]{new float[]{0.5f, 0.5f, 0.0f}, new float[]{0.5f, -0.5f, 0.0f}, new float[]{-0.5f, -0.5f, 0.0f}, new float[]{-0.5f, 0.5f, 0.0f}}));
        GLES20.glBufferData(GLES31.GL_ARRAY_BUFFER, floatBuffer.limit() * 4, floatBuffer, GLES31.GL_DYNAMIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_vertices", TAAG, "");
        this.video_uv_buffer_gld = generateOneBuffer();
        GLES20.glBindBuffer(GLES31.GL_ARRAY_BUFFER, this.video_uv_buffer_gld);
        // All three UV buffers start as the unit square, in the same corner order as mask_uvs.
        Buffer byteBuffer = FloatBuffer.wrap(flatten(new float[][]{new float[]{0, 0}, new float[]{0, 1}, new float[]{1, 1}, new float[]{1, 0}}));
        GLES20.glBufferData(GLES31.GL_ARRAY_BUFFER, byteBuffer.limit() * 4, byteBuffer, GLES31.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_vertex_uvs_buffer", TAAG, "");
        this.mask_uv_buffer_gld = generateOneBuffer();
        GLES20.glBindBuffer(GLES31.GL_ARRAY_BUFFER, this.mask_uv_buffer_gld);
        Buffer byteBuffer2 = FloatBuffer.wrap(flatten(new float[][]{new float[]{0, 0}, new float[]{0, 1}, new float[]{1, 1}, new float[]{1, 0}}));
        GLES20.glBufferData(GLES31.GL_ARRAY_BUFFER, byteBuffer2.limit() * 4, byteBuffer2, GLES31.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_vertex_uvs_buffer", TAAG, "");
        GLES20.glBindBuffer(GLES31.GL_ARRAY_BUFFER, 0);
        this.uv3_buffer_gld = generateOneBuffer();
        GLES20.glBindBuffer(GLES31.GL_ARRAY_BUFFER, this.uv3_buffer_gld);
        Buffer byteBuffer3 = FloatBuffer.wrap(flatten(new float[][]{new float[]{0, 0}, new float[]{0, 1}, new float[]{1, 1}, new float[]{1, 0}}));
        GLES20.glBufferData(GLES31.GL_ARRAY_BUFFER, byteBuffer3.limit() * 4, byteBuffer3, GLES31.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_vertex_uv3_buffer", TAAG, "");
        GLES20.glBindBuffer(GLES31.GL_ARRAY_BUFFER, 0);
        this.faces_buffer_gld = generateOneBuffer();
        GLES20.glBindBuffer(GLES31.GL_ELEMENT_ARRAY_BUFFER, this.faces_buffer_gld);
        // Index order 3, 2, 1, 0 over the four corners. render draws them with mode 6, a triangle
        // fan, which covers the rectangle with two triangles.
        Buffer shortBuffer = ShortBuffer.wrap(new short[]{3, 2, 1, 0});
        GLES20.glBufferData(GLES31.GL_ELEMENT_ARRAY_BUFFER, shortBuffer.limit() * 2, shortBuffer, GLES31.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_faces", TAAG, "");
        // The video sampler reads texture unit 0 and masktex reads unit 1, matching the
        // glActiveTexture calls in render.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program_box, "texture"), 0);
        this.texture_id = generateOneTexture();
        MMRSExtensionsKt.glPrintError("after initGl generateOneTexture() texture_id ", TAAG, "");
        // The video texture uses the inherited binding target, not GL_TEXTURE_2D. Both textures
        // get linear filtering and edge clamping, so samples outside 0..1 repeat the border
        // texels.
        GLES20.glBindTexture(this.textureBindingType, this.texture_id);
        GLES20.glTexParameteri(this.textureBindingType, 10241, GLES31.GL_LINEAR);
        GLES20.glTexParameteri(this.textureBindingType, 10240, GLES31.GL_LINEAR);
        GLES20.glTexParameteri(this.textureBindingType, 10242, GLES31.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(this.textureBindingType, 10243, GLES31.GL_CLAMP_TO_EDGE);
        MMRSExtensionsKt.glPrintError("after initGl glTexParameteri texture_id ", TAAG, "");
        GLES20.glUniform1f(this.fade_box, this.fade);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program_box, "masktex"), 1);
        // No image is uploaded to the mask texture here; maskId exposes its name so its contents
        // can be supplied elsewhere.
        this.mask_texture_id = generateOneTexture();
        MMRSExtensionsKt.glPrintError("after initGl generateOneTexture() mask_texture_id ", TAAG, "");
        GLES20.glBindTexture(GLES31.GL_TEXTURE_2D, this.mask_texture_id);
        GLES20.glTexParameteri(GLES31.GL_TEXTURE_2D, 10241, GLES31.GL_LINEAR);
        GLES20.glTexParameteri(GLES31.GL_TEXTURE_2D, 10240, GLES31.GL_LINEAR);
        GLES20.glTexParameteri(GLES31.GL_TEXTURE_2D, 10242, GLES31.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES31.GL_TEXTURE_2D, 10243, GLES31.GL_CLAMP_TO_EDGE);
        MMRSExtensionsKt.glPrintError("after initGl glTexParameteri() mask_texture_id ", TAAG, "");
        MMRSExtensionsKt.glPrintError("after initGl", TAAG, "");
        initSignals();
    }

    public int maskId() {
        // Returns 0 after dispose.
        return this.mask_texture_id;
    }

    @Override // cn.garretix.sdk.VideoRenderer
    public void render(Matrix44F matrix44F, Matrix44F matrix44F2, Vec2F vec2F, int i) {
        // vec2F is the marker size and is copied into markerSize before any buffer is built.
        // Blending by source alpha lets the mask alpha control see-through, and depth testing
        // stays on.
        this.frame_count++;
        this.renderCallsAfterIn++;
        this.renderCallsAfterOut++;
        GlGeometry.INSTANCE.prepare();
        float f = vec2F.data[0];
        float f2 = vec2F.data[1];
        float[] fArr = this.markerSize;
        fArr[0] = f;
        fArr[1] = f2;
        GLES20.glUseProgram(this.program_box);
        GLES20.glEnable(GLES31.GL_BLEND);
        GLES20.glBlendFunc(GLES31.GL_SRC_ALPHA, GLES31.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES31.GL_DEPTH_TEST);
        updateLayoutIfNeed(vec2F, f, f2);
        // Captured before updateUV1Buffer runs, so updateUV2Buffer sees the flag as it stood at
        // the start of the frame even if the video UV upload changes it.
        boolean z = this.needSetupVideoTextureUV;
        updatePOSBuffer(f, f2, matrix44F2.data);
        updateUV1Buffer();
        updateUV2Buffer(z);
        updateUV3Buffer();
        GLES20.glUniform1f(this.fade_box, this.fade);
        GLES20.glUniform1f(this.cropOpacity_gld, 0.0f);
        GLES20.glUniformMatrix4fv(this.ptl_box, 1, false, this.PTL.data, 0);
        GLES20.glBindBuffer(GLES31.GL_ELEMENT_ARRAY_BUFFER, this.faces_buffer_gld);
        GLES20.glActiveTexture(GLES31.GL_TEXTURE0);
        GLES20.glBindTexture(this.textureBindingType, this.texture_id);
        // The mask goes to unit 1 after the video on unit 0. The unbind after the draw clears only
        // unit 1, which is still active.
        GLES20.glActiveTexture(GLES31.GL_TEXTURE1);
        GLES20.glBindTexture(GLES31.GL_TEXTURE_2D, this.mask_texture_id);
        // Four indices from the index buffer bound above, starting at offset 0.
        GLES20.glDrawElements(6, 4, GLES31.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindTexture(GLES31.GL_TEXTURE_2D, 0);
        MMRSExtensionsKt.glPrintError("render", TAAG, "render" + this.frame_count + " texture_id = " + this.texture_id);
    }
}
