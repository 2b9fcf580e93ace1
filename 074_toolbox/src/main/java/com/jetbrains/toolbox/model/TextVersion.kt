/*
 * A CapabilityValue holding raw text. It compares lexicographically with other TextVersions and
 * sorts below every other kind.
 */
package com.jetbrains.toolbox.model

class TextVersion(private val value: String) : CapabilityValue() {
    override fun compareTo(other: CapabilityValue): Int {
        return if (other is TextVersion) {
            this.value.compareTo(other.value)
        } else {
            -1
        }
    }

    override fun toString() = value
}
