/*
 * Collects a sequence into a list or set in one pass. toList and toSet return empty or
 * single-element collections without allocating a growable one. toArrayList always builds a fresh
 * mutable list.
 */
package sequence

import java.util.Collections
import java.util.LinkedHashSet

fun <T> Sequence<T>.toList(): List<T> {
    val iterator = iterator()
    if (!iterator.hasNext())
        return emptyList()
    val first = iterator.next()
    // One element only: an immutable single-element list is returned instead of an ArrayList.
    if (!iterator.hasNext())
        return listOf(first)
    val result = ArrayList<T>()
    result.add(first)
    while (iterator.hasNext()) {
        result.add(iterator.next())
    }
    return result
}

/**
 * Unlike toList, this returns a new mutable ArrayList even when the sequence is empty.
 */
fun <T> Sequence<T>.toArrayList(): ArrayList<T> {
    val result = ArrayList<T>()
    for (item in this) {
        result.add(item)
    }
    return result
}

fun <T> Sequence<T>.toSet(): Set<T> {
    val iterator = iterator()
    if (!iterator.hasNext())
        return emptySet()
    val first = iterator.next()
    if (!iterator.hasNext())
        return Collections.singleton(first)
    // LinkedHashSet keeps first-seen order and drops duplicates, e.g. 3, 1, 3 becomes 3, 1.
    val result = LinkedHashSet<T>()
    result.add(first)
    while (iterator.hasNext()) {
        result.add(iterator.next())
    }

    return result
}
