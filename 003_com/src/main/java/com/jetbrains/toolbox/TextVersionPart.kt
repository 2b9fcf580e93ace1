/*
 * A text part orders by string comparison against other text and sorts below every other Value.
 */
package com.jetbrains.toolbox

class TextVersionPart(private val value: String): Value() {
    override fun compareTo(other: Value) = if (other is TextVersionPart) value.compareTo(other.value) else -1

    override fun toString() = value
}
