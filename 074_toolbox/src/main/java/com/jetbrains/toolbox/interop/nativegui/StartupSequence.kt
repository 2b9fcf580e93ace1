package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ItemListManager
import com.jetbrains.toolbox.LicenseStore
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ToolboxItemManager
import com.jetbrains.toolbox.UpdateReason

/**
 * Runs the startup sequence: loads the item list, refreshes the tools,
 * reports a scheduled update, refreshes all items, refreshes the item list
 * and the tools again, updates the settings and notifies the license store.
 *
 * @param startup item list that is loaded and refreshed
 * @param tools manager whose items are refreshed
 * @param application receives the scheduled update report and the item refresh
 * @param settings settings that are updated at the end of startup
 * @param license store notified last
 */
internal suspend fun startupSequence(
    startup: ItemListManager,
    tools: ToolboxItemManager,
    application: ApplicationManager,
    settings: SettingsManager,
    license: LicenseStore
) {
    startup.loadItems()
    tools.refreshItems()
    application.sendReport(UpdateReason.SCHEDULED_UPDATE)
    application.refreshAllItems()
    startup.refreshItems()
    tools.refreshItems()
    settings.updateSettings { it }
    license.notifyIfChanged()
}
