/*
 * Prunes the manager's caches each time a new map of current tools arrives, keeping only entries
 * whose keys still match a listed tool. Caches are keyed differently, so separate sets of valid
 * keys are built for channel ids, tool ids and build triples.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.FlowCollector

internal class EnsureCleanupCollector(
    private val scope: CoroutineScope,
    private val manager: LocalToolStateManager
) : FlowCollector<Map<ChannelId, ToolDescription>> {

    override suspend fun emit(currentTools: Map<ChannelId, ToolDescription>) {
        // Once the scope is cancelled, emissions are ignored and the caches are left as they are.
        if (!scope.isActive) return

        val validChannelIds = currentTools.keys
        manager.installedToolCache.keys.removeAll { it !in validChannelIds }
        manager.whatsNewCache.keys.removeAll { it !in validChannelIds }

        // toSet collapses repeats when several channels carry the same toolId.
        val validToolIds = currentTools.values.map { tool -> tool.toolId }.toSet()
        manager.orderedToolsCache.keys.removeAll { it !in validToolIds }
        manager.availableVersionsCache.keys.removeAll { it !in validToolIds }
        manager.availableToolCache.keys.removeAll { it !in validToolIds }

        // A key survives only if toolId, versionName and buildNumber all equal a current tool's.
        // For example, a tool moved to a new build loses its old entry.
        val validBuildKeys = currentTools.values.map { tool ->
            LocalToolStateManager.InstalledToolKey(
                tool.toolId,
                tool.versionName,
                tool.buildNumber
            )
        }.toSet()
        manager.installedToolByBuildCache.keys.removeAll { it !in validBuildKeys }

        // Same triple as above, but typed as AvailableToolBuildKey to match the keys of
        // availableToolBuildCache.
        val validAvailableBuildKeys = currentTools.values.map { tool ->
            LocalToolStateManager.AvailableToolBuildKey(
                tool.toolId,
                tool.versionName,
                tool.buildNumber
            )
        }.toSet()
        manager.availableToolBuildCache.keys.removeAll { it !in validAvailableBuildKeys }
    }
}
