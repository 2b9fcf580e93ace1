/*
 * Wraps a text version segment that orders by string comparison against other text segments and
 * below every other segment kind.
 */
package com.jetbrains.toolbox

class TextPart(private val text: String) : Value() {

    override fun compareTo(other: Value): Int = when (other) {
        is TextPart -> this.text.compareTo(other.text)
        else -> -1
    }

    override fun toString(): String = text
}
