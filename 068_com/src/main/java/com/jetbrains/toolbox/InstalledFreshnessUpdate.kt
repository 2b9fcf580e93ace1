/*
 * When invoked, marks the remote entry's root feed item as installed by raising its freshness
 * through the application manager's tool freshness manager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.tools.model.Freshness

import kotlinx.coroutines.CoroutineScope

private class InstalledFreshnessUpdate(private val remote: ApplicationManagerModelRemoteEntry, private val applicationManager: ApplicationManagerImpl) {
  @Suppress("UNUSED")
  suspend operator fun invoke(scope: CoroutineScope) {
    // The root item is converted to the remote feed item type because that is the form
    // upgradeFreshness is given.
    val item = ApplicationManagerModelRemoteFeedItem.fromFeedItem(remote.rootItem)
    applicationManager.toolFreshnessManager.upgradeFreshness(item, Freshness.Installed)
  }
}
