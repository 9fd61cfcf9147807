// Part of the stand-in for the native AR SDK (libGarreTix.so): a signal output port.
package cn.garretix;

public class SignalSource {
    public void connect(SignalSink sink) {
    }
}
