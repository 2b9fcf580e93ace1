/*
 * A function object that maps an application manager remote entry to its remote feed items.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.feed.RemoteFeedItem

private object RemoteItemsSelector : (ApplicationManagerModelRemoteEntry) -> List<RemoteFeedItem> {
  override fun invoke(entry: ApplicationManagerModelRemoteEntry) = entry.remoteItems
}
