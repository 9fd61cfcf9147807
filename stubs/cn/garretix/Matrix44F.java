// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.Matrix44F: a 4x4 float matrix, row-major.
package cn.garretix;

public class Matrix44F {
    public float[] data;

    public Matrix44F() {
        data = new float[16];
    }

    public Matrix44F(float d0, float d1, float d2, float d3, float d4, float d5, float d6, float d7,
                     float d8, float d9, float d10, float d11, float d12, float d13, float d14, float d15) {
        data = new float[]{d0, d1, d2, d3, d4, d5, d6, d7, d8, d9, d10, d11, d12, d13, d14, d15};
    }

    /** A new matrix holding the transpose (row-major becomes the column-major order GL reads). */
    public Matrix44F transposeCopy() {
        Matrix44F m = new Matrix44F();
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                m.data[c * 4 + r] = data[r * 4 + c];
        return m;
    }
}
