package kotlin.reflect.model

/**
 * Metadata for property descriptors that have a setter.
 */
interface PropertyMetadata<V> : TextStyle<V>, MutableMetadata {
    /**
     * Metadata for the setter function of a property.
     */
    val setter: PropertySetter<V>

    /**
     * Metadata for setter functions of properties.
     * Represents void functions with exactly one argument.
     */
    interface PropertySetter<V> : VoidFunctionMetadata<V>, (V) -> Unit
}
