package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.flow.FlowCollector

/**
 * A custom implementation of [FlowCollector] that will only emit a valid [ToolInstance]
 * to a provided [FlowCollector]. States that cannot be converted to a [ToolInstance] are skipped.
 * @property collector A [FlowCollector] where the [ToolInstance] will be emitted.
 */
class ToolInstanceCollector(
    private val collector: FlowCollector<ToolInstance>
) : FlowCollector<ChannelState> {

    /**
     * A method that will emit the non-null [ToolInstance] converted from each
     * [ChannelState] emitted to the instance.
     * @param value The [ChannelState] to convert.
     */
    override suspend fun emit(value: ChannelState) {
        // States whose conversion returns null are dropped silently, so downstream may receive
        // fewer items than the source emitted, or none at all.
        value.toToolInstanceOrNull()?.let {
            collector.emit(it)
        }
    }
}
