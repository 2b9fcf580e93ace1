/*
 * Models one decoded feed entry, mapping the snake_case keys is_private_open_item and feed_item
 * onto Kotlin properties, with the nested FeedItem2 under feed_item.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedEntry(
    val id: String,
    @SerialName("is_private_open_item") val isPrivateOpen: Boolean,
    val title: String,
    val url: String,
    @SerialName("feed_item") val item: FeedItem2,
)
