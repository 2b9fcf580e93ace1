/*
 * Suspending shortcut on any ItemHandler that hands the added item to onItemAdded.
 */
package com.jetbrains.toolbox

suspend fun ItemHandler.notifyItemAdded(item: InstalledTool) {
    this.onItemAdded(item)
}
