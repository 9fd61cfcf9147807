/*
 * Matches a SerialPair whose name equals this name exactly, case-sensitively.
 */
package app.activation

class NameMatcher(val name: String) : (SerialPair) -> Boolean {
    override fun invoke(pair: SerialPair) = pair.name == name
}
