/*
 * Turns a map of tool processes into a flow of process sets and emits it into the given collector.
 * Each entry's state machine state is mapped, and then all the mapped flows are combined using the
 * pid. An empty map gives a single empty set.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class ProcessesForPidTransform(private val pid: Long) {
    suspend operator fun invoke(
        collector: FlowCollector<Set<ToolProcess>>,
        processes: Map<ToolProcessManagerImpl.ToolProcessId, ToolProcessManagerImpl.Companion.ToolProcessImpl>
    ) {
        val processStates = processes.map { process ->
            process.value.stateMachine.state.mapProcessState(process)
        }.toTypedArray()
        val timedFlow: Flow<Set<ToolProcess>> = when {
            // Without flows to combine, collectors still receive one empty set.
            processStates.isEmpty() -> flowOf(emptySet())
            else -> processStates.combineProcessFlows(pid)
        }
        collector.emitAll(timedFlow)
    }
}
