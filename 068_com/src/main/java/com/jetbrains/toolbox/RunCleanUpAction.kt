/*
 * Clean-up only reports the item to the handler as removed.
 */
package com.jetbrains.toolbox

suspend fun runCleanUpAction(handler: ApplicationHandler, item: LocalFeedItem) {
    handler.onApplicationRemoved(item)
}
