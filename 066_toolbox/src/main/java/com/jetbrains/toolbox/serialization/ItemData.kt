/*
 * Models one item for kotlinx.serialization, mapping snake_case serialized keys onto camelCase
 * Kotlin properties.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from the input, but id, name, downloadUrl, majorVersion,
 * edition, distribution and product have none and must be present or decoding fails; downloadUrl
 * has no SerialName, so its key stays camelCase.
 */
@Serializable
data class ItemData(
    @SerialName("id") val id: String,
    val name: String,
    val build: LinkInfo? = null,
    val description: String = "",
    @SerialName("order_value") val orderValue: Int = 0,
    val summary: String = "",
    val vendor: String = "",
    @SerialName("icon_url") val iconUrl: String = "",
    @SerialName("home_url") val homeUrl: String = "",
    val downloadUrl: String,
    @SerialName("major_version") val majorVersion: PriceInfo,
    val edition: String,
    val distribution: StatusInfo,
    @SerialName("whats_new") val whatsNew: TagInfo? = null,
    val platform: ScheduleInfo? = null,
    @SerialName("license_agreement") val licenseAgreement: OwnerInfo? = null,
    val product: MediaInfo,
    @SerialName("intellij_platform") val intellijPlatform: LicenseInfo? = null,
    val patch: VersionInfo? = null,
)
