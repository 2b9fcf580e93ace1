/*
 * Read-only view of a parsed feed, with plugin hashes keyed by plugin id.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.tools.PluginId

interface FeedV1 {
  val feedItems: List<RemoteFeedItem>
  val services: List<Service>
  val plugins: List<Plugin>
  val patches: List<RemotePatchItem>
  val enterprisePluginHashes: Map<PluginId, List<String>>
}
