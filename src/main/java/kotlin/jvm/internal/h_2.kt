package kotlin.jvm.internal

/**
 * R is declared out, so a function with a narrower result type fits where a wider one is expected.
 */
public interface h_2<out R> : d4.d_2<R> {
    /**
     * Number of arguments of this function.
     */
    public val arity: Int
}
