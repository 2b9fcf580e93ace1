/*
 * Wraps an integer version segment that ranks above every non-numeric segment.
 */
package com.jetbrains.toolbox

class NumericPart(private val value: Int) : SettingValue() {
    override fun compareTo(other: SettingValue) = if (other is NumericPart) value.compareTo(other.value) else 1

    override fun toString() = "$value"
}
