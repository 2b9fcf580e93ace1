/*
 * Pairs an AppDescriptor, serialized under the name feed_item, with a Long timestamp.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TimedFeedItem(@SerialName("feed_item") val feedItem: AppDescriptor, val timestamp: Long) {
    companion object
}
