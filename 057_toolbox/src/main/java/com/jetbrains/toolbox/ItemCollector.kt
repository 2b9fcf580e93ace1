/*
 * Fills the settings model with the non-empty channel names of stored update states whose current
 * item has a different install path from the given item. collectItems filters the loaded states in
 * three passes: drop states for the same path, take their channel names, then drop empty names.
 * collectItemsAsync does nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.SettingsModel
import com.jetbrains.toolbox.model.UpdateItemState
import com.jetbrains.toolbox.model.UsedNames

class ItemCollector(private val source: AppContext) : ChannelListener {

    override suspend fun collectItemsAsync(item: ToolboxItem, model: SettingsModel) {
        // Do nothing
    }

    override fun collectItems(item: ToolboxItem, model: SettingsModel) {
        // When markers are present, each pass stops after its first collected element.
        val stopMarkers = IterationGuard.stopMarkers()
        val otherStates = ArrayList<UpdateItemState>()
        for (state in source.state.loadState()) {
            // States that share the item's install path are skipped, so the item's own channel is
            // not counted as used.
            if (state.currentItem.hasSameInstallPath(item)) continue
            otherStates.add(state)
            if (stopMarkers != null) break
        }
        val channelNames = ArrayList<String>(otherStates.size)
        for (state in otherStates) {
            channelNames.add(state.channelName)
            if (stopMarkers != null) break
        }
        val usedNames = ArrayList<String>()
        for (name in channelNames) {
            // Empty channel names are dropped before the list reaches UsedNames.
            if (name.isEmpty()) continue
            usedNames.add(name)
            if (stopMarkers != null) break
        }
        // The model gets a new UsedNames value on each call, replacing whatever it held.
        model.setUsedNames(UsedNames(usedNames))
    }
}
