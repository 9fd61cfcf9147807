/*
 * Same as SuspendTransform, but built on c_2 with an extra context argument.
 */
package ar.sytedex

import h4.d_2
import h4.f_2
import j4.c_2

internal class SuspendTransformWithContext(
    continuation: d_2<Any?>,
    context: f_2
) : c_2(continuation, context) {

    override fun g(result: Any?): Any? {
        k3.a_2.d0(result)
        return result
    }
}
