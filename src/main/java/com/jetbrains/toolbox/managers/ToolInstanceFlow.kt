package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A custom implementation of [Flow] that will transform the [Flow] of [ChannelState] to a [Flow]
 * of [ToolInstance], skipping states that have no [ToolInstance].
 * @property source A [Flow] from which will be extracting the [ToolInstance].
 */
class ToolInstanceFlow(
    private val source: Flow<ChannelState>
) : Flow<ToolInstance> {

    /**
     * A method that will collect the [ToolInstance]s from the [ChannelState]s of the source and
     * will emit them to the provided [FlowCollector]
     * @param collector A [FlowCollector] to which the [ToolInstance]s will be emitted.
     */
    override suspend fun collect(collector: FlowCollector<ToolInstance>) {
        // Completion and exceptions of the source reach the caller unchanged, because no catch,
        // retry or fallback is applied around this collection.
        return source.collect(ToolInstanceCollector(collector))
    }
}
