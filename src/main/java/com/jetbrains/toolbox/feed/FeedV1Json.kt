package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedProperties
import com.jetbrains.toolbox.platform.tools.PluginId

/**
 * A parsed feed document (made by the feed parser); the overridden fields implement FeedV1.
 */
data class FeedV1Json internal constructor(
  val feedGenerationTime: String,
  val includedFeeds: List<FeedLocation>,
  override val feedItems: List<RemoteFeedItem>,
  override val services: List<Service>,
  override val plugins: List<Plugin>,
  override val patches: List<RemotePatchItem>,
  val properties: FeedProperties,
  val poUrls: Map<String, String>,
  override val enterprisePluginHashes: Map<PluginId, List<String>>
) : FeedV1
