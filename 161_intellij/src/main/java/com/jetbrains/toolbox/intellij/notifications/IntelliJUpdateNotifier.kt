/*
 * Watches the tool manager's model for newly appearing channels and turns each new channel's state
 * stream into IntelliJ update notifications. The watch starts in init, and each new channel gets
 * its own collector coroutine in the same injected scope.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolRestartHelper
import com.jetbrains.toolbox.tools.ToolUpdateTrigger
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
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
    private val toolRestartHelper: ToolRestartHelper,
    private val toolUpdateTrigger: ToolUpdateTrigger,
    private val statisticsManager: StatisticsManager,
    private val processRunner: ProcessRunner,
    private val coroutineScope: CoroutineScope
) {

    init {
        coroutineScope.launch {
            // The running fold starts from a pair of empty sets, and that first pair yields an
            // empty difference that is filtered out. The first real key set is then compared with
            // an empty set, so every channel present at start counts as new. Example: keys {A,B}
            // then {A,B,C} give {C}. A removal gives an empty difference and is skipped.
            val channelIds = toolManager.model
                .map { it.keys }
                .distinctUntilChanged()
            // Pairs each set of channels with the previous one to find the newly added channels
            channelIds
                .runningFold(Pair(emptySet<ChannelId>(), emptySet<ChannelId>())) { accumulator, value ->
                    Pair(accumulator.second, value)
                }
                .map { (oldChannels, currentChannels) ->
                    currentChannels - oldChannels
                }
                .filterNot { it.isEmpty() }
                .collect { newChannelIds ->
                    newChannelIds.forEach { channelId ->
                        presentUpdateNotificationIfNeeded(channelId)
                    }
                }
        }
    }

    private fun presentUpdateNotificationIfNeeded(channelId: ChannelId) {
        // A channel with no entry in channelState produces no notification.
        val state = toolManager.channelState[channelId] ?: return
        // The stream ends at the first emission that has a tool not flagged broken. Before that,
        // only emissions with at least one installed tool become notifications.
        val notification = state.takeWhile { channel ->
            channel.tools.none { !it.isBroken }
        }.filter { channel ->
            channel.tools.any { it.isInstalled }
        }.map { channel ->
            IntelliJFullUpdateNotification(
                channel,
                channelId,
                intelliJNotifier,
                intelliJStatusManager,
                toolRestartHelper,
                toolUpdateTrigger,
                statisticsManager,
                this,
                processRunner
            )
        }
        // Each channel is collected in its own coroutine, so a long-lived channel stream does not
        // block the model collector in init or later new channels.
        coroutineScope.launch {
            notification.collect {
                intelliJNotifier.showNotification(it)
            }
        }
    }
}
