/*
 * Serializable pair of agreement HTML and a required flag, mapped from JSON keys full_html and
 * is_required, whose equality and hash both use exactly these two fields.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LicenseAgreement(
    @SerialName("full_html")
    val fullHtml: String,
    @SerialName("is_required")
    val required: Boolean,
) {
    override fun hashCode(): Int {
        // Equal text with different flags hashes apart, differing by 1; the multiply by 31 wraps
        // silently on Int overflow.
        return fullHtml.hashCode() * 31 + (if (required) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LicenseAgreement) return false

        if (fullHtml != other.fullHtml) return false
        if (required != other.required) return false

        return true
    }
}
