/*
 * Mutable holder for a single value of any type, null included.
 */
package ru.talvomex.mmrs

class AnyToken(
	var value: Any?
)
