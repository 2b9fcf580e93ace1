/*
 * Models the top-level JSON feed document for kotlinx.serialization, mapping the keys
 * feed_generation_time, feeds and entries onto Kotlin properties.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to an empty string, empty list or null; list
 * elements are nullable and decoded by per-element serializers, so readers must handle null
 * entries.
 */
@Serializable
data class FeedV1SafeJson(
  @SerialName("feed_generation_time")
  val feedGenerationTime: String = "",
  @SerialName("feeds")
  val includedFeeds: List<@Serializable(with = SafeFeedLocationSerializer::class) FeedLocation?> = listOf(),
  @SerialName("entries")
  val feedItems: List<@Serializable(with = SafeRemoteFeedItemSerializer::class) RemoteFeedItem?> = listOf(),
  val services: List<@Serializable(with = SafeServiceSerializer::class) Service?> = listOf(),
  val plugins: List<@Serializable(with = SafePluginSerializer::class) Plugin?> = listOf(),
  val patches: List<@Serializable(with = SafeRemotePatchItemSerializer::class) RemotePatchItem?> = listOf(),
  val properties: List<FeedV1SafeProperty>? = null,
  val i18n: FeedV1I18n? = null
)
