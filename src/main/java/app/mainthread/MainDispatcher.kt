/*
 * Abstract type joining the i0_2 base and I_2, adding no members.
 */
package app.mainthread

import z4.I_2
import z4.i0_2

abstract class MainDispatcher : i0_2(), I_2
