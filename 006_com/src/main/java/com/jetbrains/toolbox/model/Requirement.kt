/*
 * Holds a requirement's label, read from the serialized "full_html" field, and optional key-value
 * details; both default to null, so either may be absent from the input.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Requirement(@SerialName("full_html") private val label: String? = null, private val details: KeyValuePair? = null) {

    override fun toString(): String {
        // A null field is rendered as the text "null" by this concatenation.
        return "" + label + "" + details + ""
    }

    /**
     * Uses the usual 31 multiplier with null counted as 0, hashing the same two fields that equals
     * compares.
     */
    override fun hashCode(): Int {
        var result = label?.hashCode() ?: 0
        result = 31 * result + (details?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Requirement) return false

        if (label != other.label) return false
        if (details != other.details) return false

        return true
    }
}
