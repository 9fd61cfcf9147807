/*
 * Contract for registering and unregistering ICall callbacks on an implementer.
 */
package ru.talvomex.mmrs

interface IAddRemoveCanCall {
    fun addICall(value: ICall)
    fun removeICall(value: ICall)
}
