/*
 * Private singleton function object that maps an application manager remote entry to its remote
 * feed items.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.feed.RemoteFeedItem

private object GetDefaultConfigDirsRemotes : (ApplicationManagerModelRemoteEntry) -> List<RemoteFeedItem> {

    /**
     * Returns the entry's remoteItems as they are, with no filtering or sorting.
     */
    override fun invoke(node: ApplicationManagerModelRemoteEntry): List<RemoteFeedItem> = node.remoteItems

}
