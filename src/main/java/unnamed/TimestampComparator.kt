/*
 * Orders notification entities newest first by timestamp, with null timestamps sorted last. Each
 * argument is cast to NotificationEntity.
 */
package unnamed

import java.util.Comparator

class TimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as NotificationEntity).timestamp, (a as NotificationEntity).timestamp)
    }
}
