package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data class representing a single entry in the feed,
 * containing a feed item as well as its timestamp.
 */
@Serializable
data class FeedEntry(
  @SerialName("feed_item")
  val item: PluginDescriptor,
  val timestamp: Long
)
