// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.Buffer: a block of bytes.
package cn.garretix;

public class Buffer {
    private final byte[] bytes;

    Buffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public int size() {
        return bytes.length;
    }

    public void copyToByteArray(byte[] dest) {
        System.arraycopy(bytes, 0, dest, 0, Math.min(bytes.length, dest.length));
    }

    public void dispose() {
    }
}
