/*
 * Suspend extension forwarding an installed tool to the handler's restore callback.
 */
package com.jetbrains.toolbox

internal suspend fun ItemHandler.notifyApplication(tool: InstalledTool) {
    onItemRestored(tool)
}
