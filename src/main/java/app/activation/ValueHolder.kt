package app.activation

/**
 * Mutable box that holds one nullable value of any type as a plain field.
 */
class ValueHolder(@JvmField var value: Any?)
