/*
 * Shows an info notification about available updates each time a user-requested applications
 * refresh finishes successfully. A coroutine launched at construction collects the refresher's
 * status flow. For each matching status it counts model tools offering an update and checks the
 * toolbox channel for its own update.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import name.kropp.kotlinx.gettext.trn
import kotlin.time.Duration.Companion.milliseconds

class UpdatesAvailableNotifier(
    coroutineScope: CoroutineScope,
    applicationRefresher: ApplicationsRefresher,
    toolManager: ToolManager,
    i18n: I18n,
    notifications: Notifications,
) {
    init {
        coroutineScope.launch {
            // Background refreshes and failures are filtered out, so only explicit user checks
            // produce a message.
            applicationRefresher.status.filter {
                it is ApplicationsRefreshStatus.FinishedSuccessfully && it.reason == ModelUpdateReason.USER_REQUEST
            }.collectLatest {
                // collectLatest cancels this pause when another matching status arrives, so only
                // the newest one notifies.
                delay(500.milliseconds)
                val updatesCount = toolManager.model.value.values.count { it.changeOptions.update != null }
                val toolboxUpdateAvailable =
                    toolManager.channelState[WellKnownChannelId.toolbox]?.value?.changeOptions?.update != null

                val message = if (updatesCount > 0) {
                    i18n.trn("Update available", "{0,number,integer} updates available", updatesCount, updatesCount)
                } else {
                    // With zero tool updates, a pending Toolbox update gets its own hint.
                    if (toolboxUpdateAvailable) {
                        i18n.tr("No updates available. Please update Toolbox first.")
                    } else {
                        i18n.tr("No updates available")
                    }
                }

                notifications.showInfoMessage(message)
            }
        }
    }
}
