/*
 * Orders items, cast to UploadTask.InstanceAPIResponseItem, by queue.mediaTables ascending,
 * counting a null queue as 0.
 */
package app.camera

import java.util.Comparator

class IndexComparator<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int {
        val v1: Int = (a as UploadTask.InstanceAPIResponseItem).queue?.mediaTables ?: 0
        val v2: Int = (b as UploadTask.InstanceAPIResponseItem).queue?.mediaTables ?: 0
        return compareValues(v1, v2)
    }
}
