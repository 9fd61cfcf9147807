// Stand-in for the native AR SDK's (libGarreTix.so) value type cn.garretix.Vec2F: two floats.
package cn.garretix;

public class Vec2F {
    public float[] data;

    public Vec2F(float x, float y) {
        data = new float[]{x, y};
    }
}
