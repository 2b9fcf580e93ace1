/*
 * Presents a single notification for the channel inside coroutineScope, so any coroutines it
 * starts finish or are cancelled before the call returns.
 */
package com.jetbrains.toolbox.intellij.notifications

import kotlinx.coroutines.coroutineScope

internal class RestartNotificationCollector(
    private val updater: IntelliJUpdateNotifier,
    private val channelId: String,
) : suspend (IntelliJNotification) -> Unit {
    override suspend fun invoke(notification: IntelliJNotification): Unit = coroutineScope {
        notification.presentRestartNotification(updater, channelId)
    }
}
