/*
 * Builds a suspend handler callback reporting the given feed item as removed.
 */
package com.jetbrains.toolbox

internal fun notifyApplicationRemoved(item: LocalFeedItem): suspend (ApplicationHandler) -> Unit = { handler ->
    handler.onApplicationRemoved(item)
}
