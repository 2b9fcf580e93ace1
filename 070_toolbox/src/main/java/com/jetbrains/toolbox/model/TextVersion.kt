/*
 * Orders by plain string comparison against another TextVersion; any other CapabilityValue sorts
 * this one first.
 */
package com.jetbrains.toolbox.model

class TextVersion(private val value: String) : CapabilityValue() {
  override fun compareTo(other: CapabilityValue): Int = if(other is TextVersion) {
    value.compareTo(other.value)
  } else {
    -1
  }
  
  override fun toString(): String = value
}
