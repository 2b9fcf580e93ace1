package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable data representing a feed item.
 *
 * The icon URL is optional when decoding and defaults to an empty string.
 */
@Serializable
data class FeedItemData(
    @SerialName("id") private val id: String,
    private val title: String,
    private val subtitle: String,
    @SerialName("icon_url") private val iconUrl: String = "",
    private val description: String,
    @SerialName("major_version") private val majorVersion: ProductOrder,
    private val releaseDate: String
) {
    companion object
}
