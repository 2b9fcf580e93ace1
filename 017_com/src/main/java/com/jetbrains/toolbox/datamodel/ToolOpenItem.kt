/*
 * Models a tool's open item as kotlinx-serializable data that embeds a feed-item snapshot; the
 * companion builds that snapshot from a RemoteFeedItem by copying its fields.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ToolOpenItem(
    val key: String,
    @SerialName("is_private_open_item") val isPrivate: Boolean,
    val channel: String,
    val installDir: String,
    @SerialName("feed_item") val feedItem: FeedItem) {
    @Serializable
    class FeedItem(
        @SerialName("id") val applicationType: String,
        val name: String,
        val title: String,
        @SerialName("icon_url") val iconUrl: String = "",
        val version: String,
        @SerialName("major_version") val majorVersion: ApplicationMajorVersion,
        val build: String)

    companion object {


        fun fromFeedItem(feedItem: RemoteFeedItem): FeedItem {
            return FeedItem(
                applicationType = feedItem.applicationType,
                name = feedItem.name,
                title = feedItem.name,
                iconUrl = feedItem.iconUrl,
                version = feedItem.version,
                majorVersion = feedItem.majorVersion,
                build = feedItem.build
            )
        }
    }
}
