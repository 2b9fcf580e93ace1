/*
 * Records lifecycle events of local applications in per-channel history. Install, update and
 * rollback each append an entry for the affected item to its channel's history, while removal
 * deletes that channel's entry from the history holder.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction

class LocalApplicationsActiveHandler(
    private val settings: ChannelSettingsManagerBase,
    private val historyHolder: LocalApplicationsHistoryHolder
) {
    fun onAppInstalled(item: LocalFeedItem) {
        historyHolder.getHistory(item.channel).addHistoryEntry(item, HistoryAction.Install)
    }

    fun onAppRemoved(item: LocalFeedItem) {
        historyHolder.deleteEntry(item.channel)
    }

    fun onAppUpdate(newActiveItem: LocalFeedItem) {
        historyHolder.getHistory(newActiveItem.channel).addHistoryEntry(newActiveItem, HistoryAction.Update)
    }

    fun onAppRollback(rollbackFrom: LocalFeedItem, rollbackTo: LocalFeedItem, instant: Boolean = true) {
        // When instant is true (the default), Rollback is recorded, otherwise Downgrade; the entry
        // goes under rollbackTo's channel.
        historyHolder.getHistory(rollbackTo.channel).addHistoryEntry(rollbackTo, if (instant) HistoryAction.Rollback else HistoryAction.Downgrade)
    }
}
