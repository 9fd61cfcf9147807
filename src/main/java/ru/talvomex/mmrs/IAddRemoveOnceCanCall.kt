/*
 * Adds a second add and remove pair, named Once, for ICall values.
 */
package ru.talvomex.mmrs

interface IAddRemoveOnceCanCall : IAddRemoveCanCall {
	fun addOnceICall(value: ICall)
	fun removeOnceICall(value: ICall)
}
