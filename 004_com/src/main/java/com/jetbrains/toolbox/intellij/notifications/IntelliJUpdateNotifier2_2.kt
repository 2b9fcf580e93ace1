/*
 * Filters channel states, forwarding only Idle, UpdatePending and PendingInstantUpdate states
 * whose installed tool has an IntelliJ extension; every other state is dropped without emitting.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.FlowCollector

internal class IntelliJUpdateNotifier2_2(private val thisUnsafeFlow: FlowCollector<ChannelState>) :
    FlowCollector<ChannelState> {
    override suspend fun emit(value: ChannelState) {
        if ((value is ChannelState.Idle) or (value is ChannelState.UpdatePending) or (value is ChannelState.PendingInstantUpdate)) {
            // The cast relies on all three accepted states being HoldsInstalledTool; a missing
            // extension returns early, so nothing is emitted.
            if (getIntellijExtension((value as ChannelState.HoldsInstalledTool).tool) == null) return

            thisUnsafeFlow.emit(value)
        }
    }
}
