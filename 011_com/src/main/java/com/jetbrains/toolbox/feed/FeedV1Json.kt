package com.jetbrains.toolbox.feed

/**
 * Constructor is private, so outside code cannot call it directly; overridden fields implement
 * FeedV1.
 */
data class FeedV1Json private constructor(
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
