/*
 * Watches the refresher's update-check status and posts one info notification when a check
 * requested by the user finishes. Consecutive statuses are paired so that the moment a check stops
 * running can be detected. The message counts tools with pending updates, mentions a pending
 * Toolbox update when there are none, or says none are available.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.manager.UpdateManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import name.kropp.kotlinx.gettext.trn
import kotlin.time.Duration.Companion.milliseconds

class UpdatesAvailableNotifier(
    applicationRefresher: ApplicationsRefresher,
    updateManager: UpdateManager,
    toolManager: ToolManager,
    notifications: Notifications,
    i18n: I18n,
    coroutineScope: CoroutineScope
) {

    init {
        coroutineScope.launch {
            // scan starts from two idle statuses and shifts each new status into a (previous,
            // current) pair, so the filter sees the transition from running to stopped.
            applicationRefresher.checkingForUpdates
                .scan(CheckingForUpdatesStatus(running = false) to CheckingForUpdatesStatus(running = false), { (_, cur), next -> cur to next })
                .filter { (prev, cur) -> prev.running && prev.reason == ModelUpdateReason.USER_REQUEST && !cur.running }
                .collectLatest {
                    // The pause gives the tool model time to settle; with collectLatest, another
                    // finished check within it cancels this one, so only one notification appears.
                    delay(500.milliseconds)
                    val count = toolManager.model.value.values.count { it.changeOptions.update != null }
                    // For example, count 3 selects the plural form and fills in 3; count 0 falls
                    // through to the two "No updates" texts.
                    val message =
                        if (count > 0) i18n.trn("Update available", "{0,number,integer} updates available", count, count)
                        else if (updateManager.hasUpdate()) i18n.tr("No updates available. Please update Toolbox first.")
                        else i18n.tr("No updates available")

                    notifications.showInfoMessage(message)
                }
        }
    }
}
