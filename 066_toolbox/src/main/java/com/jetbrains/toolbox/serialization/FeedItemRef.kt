/*
 * Pairs a raw feed item, encoded under the "feed_item" key by ApplicationInfoSerializer, with a
 * Long timestamp.
 */
package com.jetbrains.toolbox.serialization

@kotlinx.serialization.Serializable
data class FeedItemRef(
    @kotlinx.serialization.SerialName("feed_item")
    @kotlinx.serialization.Serializable(with = ApplicationInfoSerializer::class)
    private val feedItem: RawItem,
    val timestamp: Long
)
