/*
 * Passes both tools, in the same order, to onItemUpdated inside notifyApplication.
 */
package com.jetbrains.toolbox

internal suspend fun UpdateManager.notifyItemUpdated(firstArg: InstalledTool, secondArg: InstalledTool) = notifyApplication { onItemUpdated(firstArg, secondArg) }
