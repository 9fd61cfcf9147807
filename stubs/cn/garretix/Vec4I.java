// Stand-in for the native AR SDK's (libGarreTix.so) value type cn.garretix.Vec4I: four ints.
package cn.garretix;

public class Vec4I {
    public int[] data;

    public Vec4I(int a, int b, int c, int d) {
        data = new int[]{a, b, c, d};
    }
}
