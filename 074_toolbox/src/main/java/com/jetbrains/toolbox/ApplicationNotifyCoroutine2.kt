/*
 * Passes the item-removed notification built for item to notifyApplication.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationManager.notifyApplicationStart(
    item: AppItem,
) {
    notifyApplication(itemRemovedNotification(item))
}
