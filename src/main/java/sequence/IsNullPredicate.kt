/*
 * Predicate object that returns true exactly when its argument is null.
 */
package sequence

object IsNullPredicate: (Any?) -> Boolean {
    override fun invoke(o: Any?): Boolean {
        return o == null
    }
}
