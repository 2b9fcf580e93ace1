/*
 * Callback that replaces the history kept under the captured name in ToolboxSettings with the
 * captured list of app channel entries.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppChannelInfo
import com.jetbrains.toolbox.serialization.ToolboxSettings
import kotlin.e.qm

private class ApplyEntries(private val applicationManager: ApplicationManager, private val continuation: qm, private val name: String, private val entries: List<AppChannelInfo>) : Function1<ToolboxSettings, Unit> {
    override fun invoke(toolboxSettings: ToolboxSettings) {
        val str = Environment.getName()
        // The history is cleared first, so entries stored earlier under the same name do not stay
        // next to the new ones.
        toolboxSettings.clearHistory(name)
        for (appChannelInfo in entries) {
            toolboxSettings.addEntry(appChannelInfo.applicationId, appChannelInfo.channelId, true, name)
            // When getName() returned null, only the first entry is added before returning.
            // Otherwise every entry is added in list order.
            if (str == null) {
                return
            }
        }
    }
}
