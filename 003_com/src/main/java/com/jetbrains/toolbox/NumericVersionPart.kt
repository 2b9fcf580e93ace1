/*
 * A numeric part orders by value against other numbers and sorts above every other Value.
 */
package com.jetbrains.toolbox

class NumericVersionPart(private val value: Int): Value() {
    override fun compareTo(other: Value) = if (other is NumericVersionPart) value.compareTo(other.value) else 1

    override fun toString() = value.toString()
}
