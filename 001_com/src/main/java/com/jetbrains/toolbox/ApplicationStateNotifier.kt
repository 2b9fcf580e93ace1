/*
 * Suspending shortcut on any ItemHandler that passes the started item to onItemStarted.
 */
package com.jetbrains.toolbox

suspend fun ItemHandler.notifyItemStarted(item: InstalledTool) {
	this.onItemStarted(item)
}
