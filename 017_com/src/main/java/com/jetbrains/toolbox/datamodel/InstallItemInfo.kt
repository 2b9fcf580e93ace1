/*
 * Serializable pair of a remote feed item, stored under "feed_item", and a Long size.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InstallItemInfo(
    @SerialName("feed_item") val feedItem: RemoteFeedItem,
    val size: Long
)
