package kotlin.reflect.model

/**
 * Metadata for functions that return Unit.
 * Extends FunctionMetadata with Unit return type.
 *
 * This interface represents function declarations like:
 * fun someFun(arg1: Type1, arg2: Type2, ...): Unit
 */
interface VoidFunctionMetadata<V> : FunctionMetadata<Unit>
