/*
 * Collects one channel's notification flow and presents each item through
 * RestartNotificationCollector. Because it uses collectLatest, a newer notification cancels the
 * presentation of an earlier one that is still running.
 */
package com.jetbrains.toolbox.intellij.notifications

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal class PresentUpdateNotificationJob(
    private val notification: Flow<IntelliJNotification>,
    private val updater: IntelliJUpdateNotifier,
    private val channelId: String,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        notification
            .collectLatest(RestartNotificationCollector(updater, channelId))
    }
}
