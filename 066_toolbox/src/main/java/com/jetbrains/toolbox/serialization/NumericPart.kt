/*
 * Numeric version piece: orders by integer value against NumericParts and ranks above any other
 * Setting.
 */
package com.jetbrains.toolbox.serialization

internal class NumericPart(private val number: Int) : Setting() {
  override fun compareTo(other: Setting): Int {
    return if (other is NumericPart) {
      number.compareTo(other.number)
    } else {
      1
    }
  }

  override fun toString(): String {
    return number.toString()
  }

}
