/*
 * Combines Serializer and Deserializer, so one object writes and reads T.
 */
package app.serial.core

interface Codec<T> : Serializer<T>, Deserializer<T>
