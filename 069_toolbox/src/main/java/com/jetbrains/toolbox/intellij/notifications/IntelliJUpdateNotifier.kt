/*
 * Keeps IntelliJ update notifications in step with the channels the tool manager holds. When a
 * channel is removed, its update notifications are cleared. When a channel is added, its state
 * flow is followed: idle states that offer an update become update-available notifications, and
 * pending states become update-pending ones. Each new state cancels the work started for the
 * previous one. A notification also receives changes in whether IntelliJ or its client is running.
 * All work runs in the injected coroutine scope, and it starts when the object is constructed.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.common.coroutines.flow.filterChanged
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

class IntelliJUpdateNotifier(
    private val intelliJNotifier: IntelliJNotifier,
    private val intelliJStatusManager: IntelliJStatusManager,
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope
) {
    init {
        coroutineScope.launch {
            // runningFold first emits its seed of two empty sets, which the filterNot below drops.
            // After that, each pair holds the previous and current key sets. For example, keys
            // {a,b} followed by {b,c} give removed {a} and added {c}.
            toolManager.model
                .map { it.keys }
                .distinctUntilChanged()
                .runningFold(Pair(setOf(), setOf<ChannelId>())) { acc, it ->
                    Pair(acc.second, it)
                }
                // turn (previous, current) into (removed, added)
                .map { (previousChannels, currentChannels) ->
                    Pair(previousChannels - currentChannels, currentChannels - previousChannels)
                }
                .filterNot { (removedChannels, addedChannels) ->
                    removedChannels.isEmpty() && addedChannels.isEmpty()
                }
                .collect { (removedChannels, addedChannels) ->
                    removedChannels.forEach {
                        // A removed channel loses both kinds of update notification, whichever one
                        // it had shown.
                        intelliJNotifier.clearUpdateNotifications(it)
                        intelliJNotifier.clearUpdatePendingNotifications(it)
                    }
                    // Channels that stay in the model are not restarted. Only newly added ones get
                    // a new state watcher.
                    addedChannels.forEach { presentUpdateNotificationIfNeeded(it) }
                }
        }
    }

    private fun presentUpdateNotificationIfNeeded(channelId: ChannelId) {
        // With no state flow for the channel, nothing is shown. The channel is only tried again
        // after it is removed and added back.
        val flow = toolManager.channelState[channelId] ?: return
        val notifications = flow
            .takeWhile {
                it is ChannelState.Idle ||
                        it is ChannelState.UpdatePending ||
                        it is ChannelState.PendingInstantUpdate
            }
            .filter {
                it is ChannelState.Idle ||
                        it is ChannelState.UpdatePending ||
                        it is ChannelState.PendingInstantUpdate
            }
            .map {
                when (it) {
                    is ChannelState.Idle -> {
                        // An idle state without an update maps to null. collectLatest still
                        // cancels the previous notification's work, but nothing new is presented.
                        if (it.changeOptions.update != null) {
                            IntelliJUpdateAvailableNotification(
                                it.toToolInstance(),
                                channelId,
                                it.changeOptions.update!!.build,
                                toolManager,
                                statisticsManager,
                            )
                        } else {
                            null
                        }
                    }

                    is ChannelState.UpdatePending, is ChannelState.PendingInstantUpdate -> {
                        IntelliJUpdatePendingNotification(
                            it.toToolInstance(),
                            channelId,
                            it.build,
                            toolManager,
                            processLauncher,
                            statisticsManager,
                            Processes,
                            coroutineScope
                        )
                    }

                    else -> error("Unreachable")
                }
            }
        coroutineScope.launch {
            // collectLatest cancels the whole coroutineScope block for the earlier state whenever
            // a newer one arrives.
            notifications.collectLatest { notification ->
                coroutineScope {
                    if (notification == null) return@coroutineScope
                    // Presentation and status watching run side by side as children of the same
                    // scope, so they are cancelled together.
                    launch { notification.present(intelliJNotifier) }
                    launch {
                        // The status at the moment the notification appears is the starting point
                        // for the change filter.
                        val currentStatus = intelliJStatusManager.status.value[channelId]
                        // Only changes to the IntelliJ or client running flags count. When a
                        // starting status exists, one emission is dropped before changes reach the
                        // notification.
                        intelliJStatusManager.status
                            .map { it[channelId] }
                            .filterChanged(currentStatus) { previousValue, newValue ->
                                previousValue?.isIntelliJRunning != newValue.isIntelliJRunning ||
                                        previousValue.isJetBrainsClientRunning != newValue.isJetBrainsClientRunning
                            }
                            .drop(if (currentStatus != null) 1 else 0)
                            .collect {
                                // collectLatest cancels this collection when a new notification arrives
                                notification.presentStatusChange(intelliJNotifier, it)
                            }
                    }
                }
            }
        }

    }
}
