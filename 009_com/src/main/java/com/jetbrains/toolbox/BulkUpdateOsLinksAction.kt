/*
 * Returns a suspend action that later calls the receiving handler's onApplicationRefresh with this
 * item and lock.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.common.ActionProgress

internal fun bulkUpdateOsLinksAction(localItem: LocalFeedItem, itemLock: ActionProgress): suspend ApplicationHandler.() -> Unit = {
    onApplicationRefresh(localItem, itemLock)
}
