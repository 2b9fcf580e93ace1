/*
 * Reports the rollback to the handler as a change from prevActual to actualItem.
 */
package com.jetbrains.toolbox

suspend fun rollbackApplication(handler: ApplicationHandler, prevActual: LocalFeedItem, actualItem: LocalFeedItem) {
    handler.onApplicationChanged(prevActual, actualItem)
}
