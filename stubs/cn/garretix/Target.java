// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.Target.
package cn.garretix;

public class Target {
    private final String name;

    Target(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public void dispose() {
    }
}
