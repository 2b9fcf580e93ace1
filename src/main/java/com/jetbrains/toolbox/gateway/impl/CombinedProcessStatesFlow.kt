/*
 * Merges per-process state flows through the coroutine library's internal combine routine, which
 * the file-level suppression makes reachable; once every flow has produced a state, each new state
 * re-emits the filtered snapshot.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

// Combines the latest state of every process and keeps those that carry a remote dev status.
internal class CombinedProcessStatesFlow(
    private val flowArray: Array<Flow<ToolProcessState>>
) : Flow<List<ToolProcessState>> {
    override suspend fun collect(collector: FlowCollector<List<ToolProcessState>>) =
        collector.combineInternal(
            flowArray,
            { arrayOfNulls<ToolProcessState>(flowArray.size) },
        ) {
            // States without a remote dev status are dropped, so a list can be shorter than the
            // flow array, or empty.
            emit(it.filter { state ->
                state is ToolProcessState.MaybeHasRemoteDevStatus &&
                        state.remoteDevStatus != null
            })
        }
}
