/*
 * Forwards into the receiving collector the combined, filtered state lists of the given processes,
 * taking one state flow per process in set order; emitAll suspends until that combined flow ends.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<List<ToolProcessState>>.transformLatestProcessStates(
    processes: Set<ToolProcess>
) = emitAll(
    CombinedProcessStatesFlow(
        processes.map(ToolProcess::state).toList().toTypedArray()
    )
)
