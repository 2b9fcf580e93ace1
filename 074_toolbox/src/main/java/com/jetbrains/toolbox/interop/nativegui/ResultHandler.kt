/*
 * Takes a flag-and-text result: on success it shows the text as a message, then resets state and
 * refreshes items; on failure it shows the text as an alert.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.EventBus
import com.jetbrains.toolbox.ItemListManager
import com.jetbrains.toolbox.Notifier

internal suspend fun resultHandler(
    cmpGuiResult: Pair<Boolean, String>,
    coreResponses: Notifier,
    cacheRefresher: EventBus,
    updater: ItemListManager
) {
    val gson = NativeGuiPump.getCachedStrings()
    if (cmpGuiResult.first) {
        coreResponses.showMessage(cmpGuiResult.second)
        cacheRefresher.emitDefaultState()
        updater.refreshItems()
        // A success also raises an alert, but only when no cached strings exist.
        if (gson != null) return
        coreResponses.showAlert(cmpGuiResult.second)
    } else {
        coreResponses.showAlert(cmpGuiResult.second)
    }
}
