/*
 * Holds a whole-number version part. It orders numerically against another NumericPart and ranks
 * above any other CapabilityValue.
 */
package com.jetbrains.toolbox.model

class NumericPart(private val value: Int) : CapabilityValue() {

    override fun compareTo(other: CapabilityValue): Int = when (other) {
        is NumericPart -> value.compareTo(other.value)
        else -> 1
    }

    override fun toString(): String {
        return value.toString()
    }

}
