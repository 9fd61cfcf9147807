/*
 * Orders Info records by ascending ping, so checkMirror's sort puts the fastest link first.
 */
package api.model

import api.model.MirrorsHealthChecker.Info
import java.util.Comparator

class PingComparator<T> : Comparator<Info> {
    override fun compare(o1: Info, o2: Info): Int {
        return o1.ping.compareTo(o2.ping)
    }
}
