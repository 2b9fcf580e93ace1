/*
 * Forwards the feed state's current item to the handler's update callback for the installed tool.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FeedState

suspend fun ItemHandler.notifyApplication(
    installedTool: InstalledTool,
    item: FeedState,
) {
    val current = item.currentItem
    this.onItemUpdated(installedTool, current)
}
