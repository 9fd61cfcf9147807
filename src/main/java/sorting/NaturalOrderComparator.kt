/*
 * Compares values by their own compareTo, and reversed() returns the ReverseNaturalOrderComparator
 * singleton instead of a wrapper.
 */
package sorting

import java.util.Comparator

object NaturalOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = a.compareTo(b)
    override fun reversed(): Comparator<Comparable<Any>> = ReverseNaturalOrderComparator
}
