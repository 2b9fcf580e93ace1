/*
 * Holds one product's metadata as a kotlinx.serialization record, with several properties mapped
 * to snake_case keys through SerialName.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, name, downloadUrl, major_version, buildNumber, status or platformType is
 * absent, since these have no defaults. Any other missing key falls back to an empty string, zero
 * or null.
 */
@Serializable
internal data class ProductInfo2(
    @SerialName("id") val productId: String,
    val name: String,
    val vendor: StringPair4? = null,
    val description: String = "",
    @SerialName("order_value") val orderValue: Int = 0,
    val summary: String = "",
    val tagline: String = "",
    @SerialName("icon_url") val iconUrl: String = "",
    @SerialName("home_url") val homeUrl: String = "",
    val downloadUrl: String,
    @SerialName("major_version") val majorVersion: ChannelOrder,
    val buildNumber: String,
    val status: ServiceEndpoint,
    @SerialName("whats_new") val whatsNew: Descriptor? = null,
    val eula: LicenseInfo? = null,
    @SerialName("license_agreement") val licenseAgreement: HtmlOption? = null,
    val platformType: ToolEntry,
    @SerialName("intellij_platform") val intellijPlatform: ProductDescriptor2? = null,
    val extra: InstallArguments? = null
)
