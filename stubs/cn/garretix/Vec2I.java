// Stand-in for the native AR SDK's (libGarreTix.so) value type cn.garretix.Vec2I: two ints.
package cn.garretix;

public class Vec2I {
    public int[] data;

    public Vec2I() {
        this(0, 0);
    }

    public Vec2I(int x, int y) {
        data = new int[]{x, y};
    }
}
