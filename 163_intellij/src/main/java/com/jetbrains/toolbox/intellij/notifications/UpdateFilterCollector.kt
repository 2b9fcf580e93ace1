/*
 * Wraps a downstream FlowCollector and forwards a channel state to it only after checking it, so
 * the wrapped collector sees a thinned stream; every value must cast to ChannelState or emit
 * throws.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.FlowCollector

// Passes on only idle or pending states whose installed tool has an IntelliJ extension.
internal class UpdateFilterCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        when (val valueState = value as ChannelState) {
            is ChannelState.Idle,
            is ChannelState.UpdatePending,
            is ChannelState.PendingInstantUpdate -> {
                // The three matched states are treated as HoldsInstalledTool, and a null
                // intellijExtension drops the value.
                val intellijExtension = (valueState as ChannelState.HoldsInstalledTool).tool.intellijExtension
                if (intellijExtension == null) {
                    return
                }
            }
            else -> return
        }

        collector.emit(value)
    }
}
