/*
 * Refreshes the application list and each channel's active item after a login or logout. The list
 * refresh runs first, then each channel's active item is refreshed inside its own progress. Errors
 * are only logged.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

internal suspend fun ApplicationManagerImpl.refreshApplicationsOnLoginChange() {
    Logger.debug("Refreshing application list on login/logout")

    try {
        // The stored feed time is cleared only when an account is active, so a logout keeps it.
        if (accountManager.jba.activeAccount.value != null) {
            storageManager.storage.update { storage -> storage.copy(lastFeedUpdateTime = 0L) }
        }
        scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
    } catch (e: ResultException) {
        Logger.error(e)
    }

    // one active item per channel
    val items = locals.localItems.value
        .groupBy { localItem -> localItem.channel }
        .map { channel -> historyHolder.getHistory(channel.key).getActiveItem(channel.value) }

    for (item in items) {
        Logger.debug("Refreshing ${item.feedItem.name} on login/logout")
        try {
            // use closes each progress even when the refresh throws.
            progressManager.createProgress(trl("Updating configuration"), ActionProgress.ProgressType.INDETERMINATE, true, 1)
                .use { progress ->
                    pending.subscribe(item, progress)
                    activationHandlers.notifyApplicationAndSuspend {
                        onApplicationRefresh(item, progress)
                    }
                }
        } catch (t: Throwable) {
            // Catching per item lets the loop go on to the remaining channels.
            Logger.error(t)
        }
    }
}
