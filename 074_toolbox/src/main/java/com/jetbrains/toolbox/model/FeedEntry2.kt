/*
 * Holds one feed entry for kotlinx serialization, mapping snake_case JSON keys to camelCase
 * properties.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only iconUrl has a default, so input without an icon_url key still decodes.
 */
@Serializable
data class FeedEntry2(
        @SerialName("id") val id: String,
        val name: String,
        val url: String,
        @SerialName("icon_url") val iconUrl: String = "",
        val description: String,
        @SerialName("major_version") @Serializable(with = OptionsSerializer::class) val majorVersion: Options,
        val summary: String
)
