/*
 * Hands each result given to g to k3.a_2.d0, then returns it unchanged.
 */
package ar.sytedex

import h4.d_2
import j4.g_2

internal class SuspendTransform(continuation: d_2<Any?>) : g_2(continuation) {

    override fun g(result: Any?): Any? {
        k3.a_2.d0(result)
        return result
    }
}
