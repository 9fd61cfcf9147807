// Stand-in for the native AR SDK's (libGarreTix.so) callback type of target load/unload.
package cn.garretix;

public interface FunctorOfVoidFromTargetAndBool {
    void invoke(Target target, boolean status);
}
