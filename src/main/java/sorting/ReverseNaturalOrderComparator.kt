/*
 * Compares with the arguments swapped for descending order, and reversed() returns
 * NaturalOrderComparator, so reversing twice gives the original.
 */
package sorting

import java.util.Comparator

object ReverseNaturalOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = b.compareTo(a)
    override fun reversed(): Comparator<Comparable<Any>> = NaturalOrderComparator
}
