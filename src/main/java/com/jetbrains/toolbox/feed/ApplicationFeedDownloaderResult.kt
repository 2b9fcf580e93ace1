/*
 * Merges several parsed feeds into one result. List fields are concatenated in feed order, the po
 * URL maps are merged, and enterprise plugin hashes are grouped by plugin id.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.tools.PluginId

data class ApplicationFeedDownloaderResult(
  val feedItems: List<RemoteFeedItem>,
  val services: List<Service>,
  val plugins: List<Plugin>,
  val patchItems: List<RemotePatchItem>,
  val poUrls: Map<String, String>,
  val success: Boolean,
  val enterprisePluginHashes: Map<PluginId, List<String>>
) {
  companion object Factory {
    fun create(success: Boolean, parseFeedResults: List<ParsedFeed>): ApplicationFeedDownloaderResult {
      val feedItems = parseFeedResults.flatMap { it.items.feedItems }
      val services = parseFeedResults.flatMap { it.items.services }
      val plugins = parseFeedResults.flatMap { it.items.plugins }
      val patchItems = parseFeedResults.flatMap { it.items.patches }
      // On a duplicate key the later feed's URL wins, because map plus replaces existing entries;
      // with no feeds the map is empty.
      val poUrls = parseFeedResults.fold(mapOf<String, String>()) { acc, r -> acc + r.items.poUrls }
      // Hash lists for the same plugin from different feeds are concatenated without
      // deduplication, so A->[h1] and A->[h2] give A->[h1, h2].
      val enterprisePluginHashes = parseFeedResults
        .flatMap { it.items.enterprisePluginHashes.asIterable() }
        .groupBy({ it.key }, { it.value })
        .mapValues { it.value.flatten() }

      return ApplicationFeedDownloaderResult(
        feedItems,
        services,
        plugins,
        patchItems,
        poUrls,
        success,
        enterprisePluginHashes
      )
    }
  }
}
