/*
 * Holds licensing data for a remote feed item, decoded by kotlinx.serialization from snake_case
 * JSON keys.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only license_is_required must be present; any other missing key decodes to an empty string or an
 * empty list.
 */
@Serializable
data class RemoteFeedItemLicensing(
    @SerialName("license_is_required")
    val required: Boolean,
    @SerialName("sales_code")
    val salesCode: String = "",
    @SerialName("is_part_of")
    val isPartOf: String = "",
    @SerialName("sales_codes_editions")
    val editions: List<String> = emptyList(),
    @SerialName("buy_url")
    val buyUrl: String = "",
    @SerialName("major_release_date")
    val releaseDate: String = ""
)
