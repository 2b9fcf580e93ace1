/*
 * Suspending shortcut on any ItemHandler that passes the removed item straight to its
 * onItemRemoved.
 */
package com.jetbrains.toolbox

suspend fun ItemHandler.notifyItemRemoved(item: InstalledTool) {
	this.onItemRemoved(item)
}
