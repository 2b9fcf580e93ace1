/*
 * Saving settings only asks the handler to refresh the given local item.
 */
package com.jetbrains.toolbox

suspend fun saveChannelSettings(handler: ApplicationHandler, localItem: LocalFeedItem) {
    handler.onApplicationRefresh(localItem)
}
