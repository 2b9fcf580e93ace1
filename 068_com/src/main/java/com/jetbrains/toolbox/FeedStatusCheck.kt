/*
 * Runs the update manager's status check when asked to check a feed.
 */
package com.jetbrains.toolbox

private suspend fun UpdateManagerImpl.checkFeed(feed: RemoteFeed) {
	checkUpdateStatus()
}
