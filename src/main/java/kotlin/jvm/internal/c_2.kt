/*
 * Interface whose b() returns a Java Class object.
 */
package kotlin.jvm.internal

public interface c_2 : v4.d_2 {
    public fun b(): Class<*>
}
