/*
 * Bridges tool-manager state transitions to VmOptionsUpdater: each event is split into its from
 * and to states and forwarded only when both resolve to tool instances.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.flow.FlowCollector

internal class TransitionCollector(
    private val updater: VmOptionsUpdater
) : FlowCollector<TransitionEvent<State, ChannelEvent>> {
    override suspend fun emit(value: TransitionEvent<State, ChannelEvent>) {
        val (from, to) = value
        // Transitions where either side is not a tool instance are dropped silently, with no
        // update.
        val fromToolInstance = from.toToolInstanceOrNull() ?: return
        val toToolInstance = to.toToolInstanceOrNull() ?: return
        updater.updateVmOptions(fromToolInstance, toToolInstance)
    }
}
