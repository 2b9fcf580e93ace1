/*
 * Holds one product's update and launch settings as an immutable value: its identity and paths,
 * its update channel and rollout, references to rollback, default and skipped updates, its update
 * history, and the items it can open. Every field is a constructor val, so a change means building
 * a new instance, for example through the data class's copy.
 */
package com.jetbrains.toolbox.model

import c.b.SerialName
import c.b.Serializable

/**
 * Only autoUpdate (true) and updateInfo (null) have defaults, so every other parameter must be
 * passed, including nullable ones such as rollout or updateHistory, even when the value is null.
 * Properties with SerialName take snake_case strings such as "feed_item", while the rest, such as
 * trackUsage, keep camelCase names. Data-class equality compares all 25 properties, including both
 * lists and the map.
 */
@Serializable
data class ProductUpdateConfig(val name: String,
                               @SerialName("feed_item") val feedItem: FeedItem,
                               val autoUpdate: Boolean = true,
                               val updateInfo: PendingState? = null,
                               @SerialName("display_path") val displayPath: String,
                               @SerialName("full_path") val fullPath: String,
                               val visible: Boolean,
                               val archived: Boolean,
                               @SerialName("buy_url") val buyUrl: String,
                               @SerialName("settings_model") val settingsModel: ChannelModel,
                               val trackUsage: Boolean,
                               val allowPrerelease: Boolean,
                               val showBanner: Boolean,
                               val rollout: ChannelSettings?,
                               @SerialName("channel") val channel: String,
                               val platformInfo: PlatformInfo,
                               @SerialName("instant_rollback") val instantRollback: FeedItemRef?,
                               @SerialName("default_update") val defaultUpdate: FeedItemRef?,
                               @SerialName("skipped_update") val skippedUpdate: FeedItemRef?,
                               val updateHistory: UpdateHistory?,
                               @SerialName("skipped_after_last_update") val skippedAfterLastUpdate: List<SkippedUpdate>,
                               val metadata: Metadata,
                               @SerialName("default_open_item") val defaultOpenItem: OpenFeedItem?,
                               @SerialName("open_items") val openItems: List<OpenFeedItem>,
                               @SerialName("custom_open_items") val customOpenItems: Map<String, OpenFeedItem>)
