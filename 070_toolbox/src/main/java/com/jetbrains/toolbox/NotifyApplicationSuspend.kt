/*
 * Handles a notification about an installed item by cleaning up that item.
 */
package com.jetbrains.toolbox

internal suspend fun PipelineHandler.notifyApplication(appItem: InstalledItem) {
  cleanupItem(appItem)
}
