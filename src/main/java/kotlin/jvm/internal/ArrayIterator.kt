/*
 * Walks an array from front to back, with index holding the next position to read.
 */
package kotlin.jvm.internal

class ArrayIterator<T>(val array: Array<out T>) :
    Iterator<T>, r4.a_2 {
    var index = 0

    override fun hasNext(): Boolean {
        return index < array.size
    }

    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undoes the increment so index stays at the array size after an exhausted next().
            index--
            throw java.util.NoSuchElementException(e.message)
        }
    }
}
