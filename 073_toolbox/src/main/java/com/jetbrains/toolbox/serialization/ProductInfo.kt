/*
 * Holds one product entry that kotlinx.serialization decodes from or encodes to a serial format
 * such as JSON. Properties with defaults may be missing from the input, while id, name,
 * downloadUrl, majorVersion, version, requirements and platform must be present or decoding fails.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case keys such as order_value map through SerialName, but downloadUrl has no annotation
 * and keeps its camelCase key.
 */
@Serializable
data class ProductInfo(
    @SerialName("id")
    val id: String,
    val name: String,
    val vendor: NamedValue2? = null,
    val description: String = "",
    @SerialName("order_value")
    val orderValue: Int = 0,
    val summary: String = "",
    val author: String = "",
    @SerialName("icon_url")
    val iconUrl: String = "",
    @SerialName("home_url")
    val homeUrl: String = "",
    val downloadUrl: String,
    @SerialName("major_version")
    val majorVersion: Version,
    val version: String,
    val requirements: BuildNumber,
    @SerialName("whats_new")
    val whatsNew: Payload2? = null,
    val changelog: LicenseInfo? = null,
    @SerialName("license_agreement")
    val licenseAgreement: RequiredHtml? = null,
    val platform: DesktopEntry,
    @SerialName("intellij_platform")
    val intellijPlatform: AppConfig? = null,
    val extra: InstallArguments? = null,
)
