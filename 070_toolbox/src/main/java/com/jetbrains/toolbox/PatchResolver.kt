package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PatchInfo
import com.jetbrains.toolbox.model.PluginDescriptor

/**
 * Orchestrates patch resolution across all installed application types.
 *
 * One [PatchGraph] is built for each distinct application type among the installed items,
 * in order of first appearance; each graph receives the full lists of items and patches.
 *
 * @param installedItems  All installed application items across all types.
 * @param availablePatches All available patches across all types.
 */
class PatchResolver(installedItems: List<InstalledItem>, availablePatches: List<PatchInfo>) {
    private val entries: MutableMap<String, PatchGraph> = mutableMapOf()

    /**
     * Returns the patch chain to apply for [target], or null.
     *
     * Null is returned when no graph exists for the application type of [target]
     * or when that graph yields no usable chain.
     *
     * @param target the desired update [PluginDescriptor]
     * @return an [ItemBatch] wrapping the local base and ordered patch chain, or null
     */
    fun resolve(target: PluginDescriptor): ItemBatch? {
        val group = entries[target.idField] ?: return null
        return group.resolve(target)
    }

    init {
        val localGroups = installedItems.distinctBy { item -> item.name }
        for (app in localGroups) {
            entries.put(app.name, PatchGraph(app.name, installedItems, availablePatches))
        }
    }
}
