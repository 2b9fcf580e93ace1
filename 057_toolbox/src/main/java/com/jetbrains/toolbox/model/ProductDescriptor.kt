package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable product descriptor.
 * Optional fields default to null, zero or empty strings and are only written when they differ from those defaults.
 */
@Serializable
data class ProductDescriptor(
    @SerialName("id")
    val id: String,
    val name: String,
    val channel: Version? = null,
    val version: String = "",
    @SerialName("order_value")
    val orderValue: Int = 0,
    val vendor: String = "",
    val description: String = "",
    @SerialName("icon_url")
    val iconUrl: String = "",
    @SerialName("home_url")
    val homeUrl: String = "",
    val downloadUrl: String,
    @SerialName("major_version")
    val majorVersion: OrderedItem2,
    val buildVersion: String,
    val type: OrderedItem,
    @SerialName("whats_new")
    val whatsNew: UpdateInfo2? = null,
    val changelog: Screenshot? = null,
    @SerialName("license_agreement")
    val licenseAgreement: HtmlContent? = null,
    val release: InstallRequest,
    @SerialName("intellij_platform")
    val intellijPlatform: Icon? = null,
    val extras: Ownership? = null
)
