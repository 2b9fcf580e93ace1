/*
 * Forwards each tool-manager state transition to VmOptionsUpdater as an old and new tool instance
 * pair, dropping any transition where either state has no tool instance.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.flow.FlowCollector

internal class TransitionCollector(private val updater: VmOptionsUpdater) :
    FlowCollector<TransitionEvent<ChannelState, ChannelEvent>> {
    override suspend fun emit(event: TransitionEvent<ChannelState, ChannelEvent>): Unit = event.let { (from, to) ->
        val fromToolInstance = from.toToolInstanceOrNull() ?: return
        val toToolInstance = to.toToolInstanceOrNull() ?: return
        updater.updateVmOptions(fromToolInstance, toToolInstance)
    }
}
