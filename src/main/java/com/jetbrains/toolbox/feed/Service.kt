/*
 * Describes a feed service whose icon is decoded from the icon_url key by DataUriSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.libraries.ex.serialization.InterningStringSerializer
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.DataUriSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required: a missing name or description becomes an empty string, a missing icon stays
 * null, and a missing product_overview becomes ProductOverview().
 */
@Serializable
data class Service(
    @Serializable(with = InterningStringSerializer::class)
    val id: String,
    @Serializable(with = InterningStringSerializer::class)
    val name: String = "",
    @Serializable(with = InterningStringSerializer::class)
    val description: String = "",
    @Serializable(with = DataUriSerializer::class)
    @SerialName("icon_url")
    val icon: DataUri? = null,
    @SerialName("product_overview")
    val productOverview: ProductOverview = ProductOverview()
)
