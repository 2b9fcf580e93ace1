/*
 * Holds a serializable feed card whose nested feed_item is a product descriptor, and builds such a
 * descriptor from a FeedItem, running its icon URL through DataUrlCache.decodeAndCache first.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.DataUrlCache
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedCard(
   private val id: String,
   @SerialName("is_private_open_item") private val privateOpen: Boolean,
   private val title: String,
   private val subtitle: String,
   @SerialName("feed_item") private val feedItem: ProductDescriptor2
) {
   companion object {
      /** Builds the product descriptor of a feed item; the display name fills both name slots. */
      fun map(feedItem: FeedItem): ProductDescriptor2 {
         // Arguments are passed by position, so reordering the ProductDescriptor2 parameters would
         // move values into the wrong slots.
         return ProductDescriptor2(
            feedItem.appId,
            feedItem.displayName,
            feedItem.displayName,
            DataUrlCache.decodeAndCache(feedItem.iconUrl),
            feedItem.version,
            feedItem.majorVersion,
            feedItem.build
         )
      }
   }
}
