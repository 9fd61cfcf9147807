/*
 * Describes a function's metadata as modifier flags, typed as a Kotlin Function returning R.
 */
package kotlin.reflect.model

interface FunctionMetadata<R> : CallableMetadata<R>, Function<R> {
    val isOperator: Boolean
    val isInfix: Boolean
    val isExternal: Boolean
    val isInline: Boolean
    override val isSuspend: Boolean
}
