package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.common.coroutines.flow.filterChanged
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Shows [notification] through [intelliJNotifier], and shows it again whenever a status for [channelId]
 * appears where there was none before.
 */
suspend fun IntelliJUpdateNotifier.presentUpdateNotification(
    notification: IntelliJNotification?,
    channelId: String
) {
    // Suspends until both launched children finish; with a null notification it returns at once.
    coroutineScope {
        if (notification != null) {
            launch {
                intelliJNotifier.showNotification(notification)
            }

            launch {
                // Snapshot this channel's status before collecting, so the value present at call
                // time is the baseline for later changes.
                val currentStatus = intelliJStatusManager.status.value[ChannelId(channelId)]
                intelliJStatusManager.status
                    .map {
                        // Null when this channel has no status entry.
                        it[ChannelId(channelId)]
                    }
                    .filterChanged(currentStatus) { oldStatus, intelliJStatusJson ->
                        oldStatus == null && intelliJStatusJson != null
                    }
                    // The current status is already known, so its first emission is skipped
                    .drop(if (currentStatus != null) 1 else 0)
                    .collect {
                        intelliJNotifier.showNotification(notification)
                    }
            }
        }
    }
}
