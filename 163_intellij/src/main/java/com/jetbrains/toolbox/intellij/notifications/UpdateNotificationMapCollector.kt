/*
 * Turns each ChannelState into an IntelliJ notification and emits it to a wrapped collector. The
 * trigger, restart helper, statistics, process runner and coroutine scope all come from the shared
 * IntelliJUpdateNotifier. An Idle state becomes an update-available notice, and pending states
 * become a pending-update notice.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateNotificationMapCollector<T>(
    private val collector: FlowCollector<IntelliJNotification?>,
    private val channelId: String,
    private val notifier: IntelliJUpdateNotifier,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any state other than Idle, UpdatePending or PendingInstantUpdate throws
        // IllegalStateException, so upstream must filter first, as UpdateFilterCollector does.
        val notification: IntelliJNotification? = when (val valueState = value as ChannelState) {
            is ChannelState.Idle -> {
                val update = valueState.changeOptions.update
                if (update != null) {
                    IntelliJUpdateAvailableNotification(
                        (valueState as ChannelState.HoldsInstalledTool).toToolInstance(),
                        channelId,
                        update.build,
                        notifier.toolUpdateTrigger,
                        notifier.statisticsManager,
                        notifier.coroutineScope,
                    )
                } else {
                    // An Idle state with no update maps to null, which is still emitted below.
                    null
                }
            }
            is ChannelState.UpdatePending,
            is ChannelState.PendingInstantUpdate,
            -> {
                // The build shown here comes from the PendingToolUpdate view of the state rather
                // than from changeOptions.
                IntelliJUpdatePendingNotification(
                    (valueState as ChannelState.HoldsInstalledTool).toToolInstance(),
                    channelId,
                    (valueState as ChannelState.PendingToolUpdate).build,
                    notifier.toolRestartHelper,
                    notifier.statisticsManager,
                    notifier.processRunner,
                    notifier.coroutineScope,
                )
            }
            else -> error("Unreachable")
        }

        collector.emit(notification)
    }
}
