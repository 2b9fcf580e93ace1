/*
 * Keeps each channel's install history in step with local app changes. Installs and updates append
 * an entry tagged with that action, and removal drops the channel's whole entry from the holder.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction

class LocalApplicationsActiveHandler(
    private val historyHolder: LocalApplicationsHistoryHolder
) {

    fun onAppRemoved(item: LocalFeedItem) {
        historyHolder.deleteEntry(item.channel)
    }

    fun onAppInstalled(item: LocalFeedItem) {
        val history = historyHolder.getHistory(item.channel)
        history.addHistoryEntry(item, HistoryAction.Install)
    }

    fun onAppUpdate(newActiveItem: LocalFeedItem) {
        val history = historyHolder.getHistory(newActiveItem.channel)
        history.addHistoryEntry(newActiveItem, HistoryAction.Update)
    }
}
