/*
 * Wraps a numeric version segment that orders numerically against other numeric segments and above
 * every other segment kind.
 */
package com.jetbrains.toolbox

class IntegerPart(private val value: Int) : Value() {

    override fun compareTo(other: Value): Int = when (other) {
        is IntegerPart -> this.value.compareTo(other.value)
        else -> 1
    }

    override fun toString(): String = value.toString()
}
