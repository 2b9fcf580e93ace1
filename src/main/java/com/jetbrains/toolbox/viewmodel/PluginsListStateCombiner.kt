/*
 * Merges installed plugins, the available catalogue, in-flight action progress and pending
 * marketplace updates into one PluginsListViewState. Each installed entry gets its progress by map
 * key and its update matched by xmlId. Each available entry gets its progress keyed by its xmlId.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.ToolboxPlugin

internal suspend fun combinePluginsListState(
    available: List<ToolboxPlugin>,
    installed: Map<PluginId, InstalledPlugin>,
    progresses: Map<PluginId, ActionProgress>,
    updates: List<MarketplacePluginUpdate>,
    isLoading: Boolean	
): PluginsListViewState {
    // Becomes true as soon as any installed plugin has a matching update and no action in
    // progress; it stays false when installed is empty.
    var updatesReadyToApply = false

    val installedStateList = installed
        .map { (id, installedPlugin) ->
            val progress = progresses[id]
            // Only the first update with the same xmlId is kept; later duplicates are ignored.
            val update = updates.firstOrNull { it.xmlId == installedPlugin.xmlId }
            if (update != null && progress == null) updatesReadyToApply = true

            InstalledPluginViewState(
                id = id,
                name = installedPlugin.name,
                version = installedPlugin.version,
                icon = installedPlugin.icon,
                bundled = installedPlugin.builtin,
                vendor = installedPlugin.description.organization.name,
                actionProgress = progress,
                update = update
            )
        }
    // Available entries use xmlId both as their id and as the progress key.
    val availablePluginList = available
        .map { plugin ->
            AvailablePluginViewState(
                id = plugin.xmlId,
                name = plugin.name,
                description = plugin.description,
                icon = plugin.icon,
                bundled = plugin.builtIn,
                actionProgress = progresses[plugin.xmlId]
            )
        }

    return PluginsListViewState(
        isLoading,
        installed = installedStateList,
        available = availablePluginList,
        updatesReadyToApply = updatesReadyToApply
    )
}
