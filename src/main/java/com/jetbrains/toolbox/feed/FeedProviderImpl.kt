/*
 * Maps each v1 feed value into a v2 feed for the current OS: feed items and patches are filtered
 * to currentRemoteOs, services, plugins and hashes pass through, the result goes through toV2, and
 * each tool keeps one version per major version and quality.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.coroutines.flow.StateFlow

class FeedProviderImpl(feedV1: StateFlow<RemoteFeed>, private val currentRemoteOs: RemoteOs) : FeedProvider {
  override val feed = feedV1.mapState { f ->
    // only items and patches for the current OS
    val v1WithoutToolboxAndForeignPatches = object : FeedV1 {
      override val feedItems: List<RemoteFeedItem> = f.feedItems.filter { it.`package`.os == currentRemoteOs }
      override val services: List<Service> = f.services
      override val plugins: List<Plugin> = f.plugins
      override val patches: List<RemotePatchItem> = f.patches.filter { it.os == currentRemoteOs }
      override val enterprisePluginHashes: Map<PluginId, List<String>> = f.enterprisePluginHashes
    }
    val v2full = v1WithoutToolboxAndForeignPatches.toV2()
    FeedV2WithSource(
      v2full.tools.map {
        it.copy(toolVersions = it.toolVersions
          .groupBy {
            // Versions without a major version fall into one group per quality via orMax.
            it.majorVersion.orMax() to it.quality.orDefault()
          }
          .values.map {
            // The winner is the version holding the highest build number; maxOf throws if its
            // builds list is empty.
            it.maxBy {
              it.builds.maxOf { it.number }
            }
          }
        )
      },
      v2full.services, v2full.plugins, f.source, v2full.enterprisePluginHashes
    )
  }
}
