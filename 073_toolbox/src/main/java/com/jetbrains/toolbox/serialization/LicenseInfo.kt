/*
 * Holds licensing data decoded by kotlinx.serialization, mapping each snake_case key to a
 * property; license_is_required has no default, so decoding fails without it, while the other keys
 * fall back to empty values.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LicenseInfo(
    @SerialName(value = "license_is_required")
    private val licenseRequired: Boolean,

    @SerialName(value = "sales_code")
    val salesCode: String = "",

    @SerialName(value = "is_part_of")
    val isPartOf: String = "",

    @SerialName(value = "sales_codes_editions")
    val salesCodesEditions: List<String> = emptyList(),

    @SerialName(value = "buy_url")
    private val buyUrl: String = "",

    @SerialName(value = "major_release_date")
    private val majorReleaseDate: String = ""
) {
    fun isLicenseRequired(): Boolean {
        return licenseRequired
    }

    /**
     * Returns the decoded buy_url, or an empty string when the key was absent.
     */
    fun getBuyUrl(): String {
        return buyUrl
    }

    fun getMajorReleaseDate(): String {
        return majorReleaseDate
    }
}
