/*
 * Exposes local, detected and installing items as state flows, and derives local feed items for
 * installs on channels that have no local item yet.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.coroutines.flow.StateFlow

interface LocalFeedItemsProvider {
  val localItems: StateFlow<List<LocalFeedItem>>
  val detectedItems: StateFlow<List<LocalFeedItem>>
  val installingItems: StateFlow<Map<LocalChannel, RemoteFeedItem>>
  /**
   * Installing items whose channel has no local item yet, as local feed items
   */
  val localInstallingItems: List<LocalFeedItem>
    get() {
      // Recomputed from the current flow values on every read; channels are matched by
      // channelDirectory, and each kept entry gets the directory from its channel directory and
      // build as both path arguments.
      val installingItemsIntermediate = installingItems.value
      return installingItemsIntermediate.filter { (channel, _) ->
        !localItems.value.any { localItem -> localItem.channel.channelDirectory == channel.channelDirectory }
      }.map { (channel, remoteItem) ->
        val baseDirectory = div(channel.channelDirectory, remoteItem.build)
        LocalFeedItem.localApplication(remoteItem.toJson(), baseDirectory.absolutePath, baseDirectory.absolutePath, channel)
      }
    }
}
