/*
 * Holds one remote feed as an immutable value that satisfies FeedV1. It carries applications,
 * patches, services, plugins and enterprise plugin hashes, plus poUrls, the FeedSource, the feed
 * locations used and an optional last-update instant.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.FeedV1
import com.jetbrains.toolbox.feed.Plugin
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.FeedSource
import kotlinx.datetime.Instant

/**
 * As a data class, equality and copy() cover all nine constructor properties, including source and
 * lastPerformedUpdate.
 */
data class RemoteFeed(
  val applications: List<RemoteFeedItem>,
  override val patches: List<RemotePatchItem>,
  override val services: List<Service>,
  override val plugins: List<Plugin>,
  val poUrls: Map<String, String>,
  val source: FeedSource,
  override val enterprisePluginHashes: Map<PluginId, List<String>>,
  val usedFeeds: List<FeedLocation>,
  val lastPerformedUpdate: Instant?,
) : FeedV1 {
  /**
   * FeedV1's feedItems is read through a getter from applications, so both names give the same
   * list.
   */
  override val feedItems: List<RemoteFeedItem> get() = applications

  /**
   * empty() passes source positionally as FeedSource.Undefined between named arguments, which
   * Kotlin allows because it sits in its declared place.
   */
  companion object {
    /**
     * Feed with no items, patches, services or hashes, tagged with source "empty".
     */
    fun empty() = RemoteFeed(
      applications = emptyList(),
      patches = emptyList(),
      services = emptyList(),
      plugins = emptyList(),
      poUrls = emptyMap(),
      FeedSource.Undefined,
      enterprisePluginHashes = emptyMap(),
      usedFeeds = emptyList(),
      lastPerformedUpdate = null,
    )
  }
}
