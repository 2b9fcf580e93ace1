package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ToolWithVersions

/**
 * Adjusts the merged available tools before they are published; the facade runs every registered
 * updater in turn, each on the previous one's result.
 */
interface AvailableToolsUpdater {
    fun update(tools: Set<ToolWithVersions>): Set<ToolWithVersions>
}
