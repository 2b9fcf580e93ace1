/*
 * A suspending callback that hands the stored local item and its progress to the handler's refresh
 * hook.
 */
package com.jetbrains.toolbox

class BulkUpdateOSLinksAction(
    private val localItem: LocalFeedItem,
    private val itemLock: ActionProgress
) : suspend (ApplicationHandler) -> Unit {

    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationRefresh(localItem, itemLock)
    }
}
