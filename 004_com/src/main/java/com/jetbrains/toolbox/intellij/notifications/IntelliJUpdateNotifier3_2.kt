/*
 * Turns each channel state into an IntelliJ notification, or null, and emits it downstream. Idle
 * gives an update-available notification, and the two pending states give an update-pending
 * notification for the pending build. The tool manager, statistics, process launcher and coroutine
 * scope all come from the notifier passed in.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.flow.FlowCollector

internal class IntelliJUpdateNotifier3_2(
    private val thisUnsafeFlow: FlowCollector<IntelliJNotification?>,
    private val channelId: ChannelId,
    private val notifier: IntelliJUpdateNotifier
) : FlowCollector<ChannelState> {
    override suspend fun emit(value: ChannelState) {
        // The null result is emitted rather than skipped. Any state other than the three handled
        // ones throws IllegalStateException, so upstream must filter first.
        thisUnsafeFlow.emit(when (value) {
            is ChannelState.Idle -> value.changeOptions.update?.let {
                IntelliJUpdateAvailableNotification(
                    (value as ChannelState.HoldsInstalledTool).toToolInstance(),
                    channelId,
                    it.build,
                    notifier.toolManager,
                    notifier.statisticsManager
                )
            }
            is ChannelState.UpdatePending, is ChannelState.PendingInstantUpdate -> IntelliJUpdatePendingNotification(
                (value as ChannelState.HoldsInstalledTool).toToolInstance(),
                channelId,
                (value as ChannelState.PendingToolUpdate).build,
                notifier.toolManager,
                notifier.processLauncher,
                notifier.statisticsManager,
                Processes,
                notifier.coroutineScope
            )
            else -> error("Unreachable")
        })
    }

}
