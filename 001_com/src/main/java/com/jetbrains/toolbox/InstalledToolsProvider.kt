/*
 * Declares read-only access to three InstalledTool lists: installed, detected and removed.
 */
package com.jetbrains.toolbox

interface InstalledToolsProvider {
    val installedTools: List<InstalledTool>
    val detectedTools: List<InstalledTool>
    val removedTools: List<InstalledTool>
}
