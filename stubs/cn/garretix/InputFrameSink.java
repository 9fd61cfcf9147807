// Part of the stand-in for the native AR SDK (libGarreTix.so): the input port of a pipeline node.
package cn.garretix;

public class InputFrameSink {
    Node upstream;

    InputFrame pull(long round) {
        return upstream == null ? null : upstream.pullInput(round);
    }
}
