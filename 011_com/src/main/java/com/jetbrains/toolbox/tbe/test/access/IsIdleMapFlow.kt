package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow operator that maps a state change to a boolean `isIdle` notification.
 *
 * Every state produces one boolean: true if the state is [ChannelState.Idle], false otherwise.
 */
internal class IsIdleMapFlow(private val source: Flow<ChannelState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A non-Idle, Idle, Idle sequence yields false, true, true; repeated values are not
        // collapsed and nothing is dropped.
        source.collect { state -> collector.emit(state is ChannelState.Idle) }
    }
}
