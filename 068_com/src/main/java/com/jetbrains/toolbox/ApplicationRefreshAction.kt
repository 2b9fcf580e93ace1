/*
 * Passes a local feed item and its progress tracker to the handler's application refresh callback.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationHandler.refreshApplication(item: LocalFeedItem, progress: ActionProgress) {
    onApplicationRefresh(item, progress)
}
