/*
 * Text version piece: orders by character codes against TextParts and below any other Setting.
 */
package com.jetbrains.toolbox.serialization

internal class TextPart(private val text: String) : Setting() {
  override fun compareTo(other: Setting): Int {
    return if (other is TextPart) {
      text.compareTo(other.text)
    } else {
      -1
    }
  }

  override fun toString(): String {
    return text
  }

}
