// Part of the stand-in for the native AR SDK (libGarreTix.so): a signal input port (the output
// buffer tells the throttler a frame was taken). The stand-in pulls frames, so it carries nothing.
package cn.garretix;

public class SignalSink {
}
