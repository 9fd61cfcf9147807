// Part of the stand-in for the native AR SDK (libGarreTix.so): the input port of a pipeline node.
package cn.garretix;

public class OutputFrameSink {
    Node upstream;

    OutputFrame pull(long round) {
        return upstream == null ? null : upstream.pullOutput(round);
    }
}
