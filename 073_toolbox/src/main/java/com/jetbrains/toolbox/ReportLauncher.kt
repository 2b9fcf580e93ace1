/*
 * Each call inserts an entry into the given settings from the owner's item name, its channel id
 * and the index fixed at construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

private class ReportLauncher(private val owner: InstalledItem, private val index: Int) : (ToolboxSettings) -> Unit {
    override fun invoke(settings: ToolboxSettings) = reportWith(settings)
    fun reportWith(settings: ToolboxSettings) {
        settings.insertEntry(owner.getItemName(), owner.getChannelId(), index)
    }
}
