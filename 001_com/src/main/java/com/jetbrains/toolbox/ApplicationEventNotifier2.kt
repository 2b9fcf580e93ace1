/*
 * Passes a restored tool to onItemRestored inside the UpdateManager's notifyApplication call.
 */
package com.jetbrains.toolbox

internal suspend fun UpdateManager.notifyItemRestored(arg: InstalledTool) = notifyApplication { onItemRestored(arg) }
