/*
 * Suspending shortcut that passes both tools, in the same order, to ItemHandler.onItemUpdated.
 */
package com.jetbrains.toolbox

suspend fun ItemHandler.notifyApplication(item: InstalledTool, otherItem: InstalledTool) {
	this.onItemUpdated(item, otherItem)
}
