/*
 * Binds one feed item; invoking it asks a handler to refresh it.
 */
package com.jetbrains.toolbox

internal class BulkOSLinkRefresh(private val item: LocalFeedItem) {
    suspend operator fun invoke(handler: ApplicationHandler) = handler.onApplicationRefresh(item)
}
