/*
 * Compares two values by each selector in turn and returns the first non-zero result.
 * compareValues puts null keys first, and when all keys are equal the result is 0.
 */
package sorting

import java.util.Comparator

class SelectorComparator(
    val selectors: Array<out (Any?) -> Comparable<*>?>
): Comparator<Any?> {

    override fun compare(o1: Any?, o2: Any?): Int {
        for(selector in selectors) {
            val s1 = selector.invoke(o1)
            val s2 = selector.invoke(o2)
            val comparison = compareValues(s1, s2)
            if (comparison != 0) {
                return comparison
            }
        }
        return 0
    }
}
