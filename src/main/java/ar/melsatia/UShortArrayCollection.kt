/*
 * Presents a ShortArray as a read-only Collection of UShort by converting each element as it is
 * read. Membership checks compare bit patterns by turning the UShort back into a Short.
 */
package ar.melsatia

import java.util.NoSuchElementException

@JvmInline
value class UShortArrayCollection(val storage: ShortArray) : Collection<UShort> {
    override val size: Int
        get() = storage.size

    override fun contains(element: UShort): Boolean =  storage.any { element.toShort() == it }

    /**
     * The cast to Collection<*> lets non-UShort elements simply fail the check instead of failing
     * the cast. An empty argument returns true.
     */
    override fun containsAll(elements: Collection<UShort>): Boolean =  (elements as Collection<*>).all { it is UShort && storage.any { s -> it.toShort() == s } }

    override fun isEmpty(): Boolean = storage.isEmpty()

    override fun iterator(): Iterator<UShort> = UShortArrayIterator(storage)

    override fun toString(): String = "UShortArray(storage=${storage.contentToString()})"

    class UShortArrayIterator(val array: ShortArray) : Iterator<UShort> {
        var index = 0
        override fun hasNext(): Boolean = index < array.size

        override fun next(): UShort {
            if (index >= array.size) throw NoSuchElementException(index.toString())
            return array[index++].toUShort()
        }
    }
}
