/*
 * Decodes a feed item's licensing JSON via kotlinx.serialization; salesCode and releaseDate are
 * the only publicly readable properties.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without license_is_required; other absent keys default to empty.
 */
@Serializable
data class RemoteFeedItemLicensing(
    @SerialName("license_is_required")
    private val required: Boolean,
    @SerialName("sales_code")
    val salesCode: String = "",
    @SerialName("is_part_of")
    private val isPartOf: String = "",
    @SerialName("sales_codes_editions")
    private val editions: List<String> = emptyList(),
    @SerialName("buy_url")
    private val buyUrl: String = "",
    @SerialName("major_release_date")
    val releaseDate: String = ""
)
