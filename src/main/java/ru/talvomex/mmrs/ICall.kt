/*
 * Single-method callback contract: call takes no arguments and returns nothing.
 */
package ru.talvomex.mmrs

interface ICall {
    fun call()
}
