/*
 * Builds reactive views over the inherited `processes` flow, whose members each carry their own
 * state flow. Pid and channel lookups read the current snapshot once, while the flow-returning
 * members use transformLatest. With transformLatest, each new process set cancels the work for the
 * previous one and re-subscribes to the current processes' state flows. Per-project and
 * per-channel status maps are built lazily, deduplicated and shared in the constructor's scope.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.transformLatest

abstract class AbstractToolProcessManager(private val coroutineScope: CoroutineScope) : ToolProcessManager {

    /**
     * Matches on each process's current state and returns the first match or null, without waiting
     * for later changes.
     */
    override suspend fun findByPid(pid: Pid): ToolProcess? {
        return processes.value.find { it.state.value.pidOrNull == pid }
    }

    override suspend fun findByChannelId(channelId: ChannelId): ToolProcess? {
        return processes.value.find { it.state.value.channelIdOrNull == channelId }
    }

    override fun getProcessesForChannel(channelId: ChannelId): Flow<Set<ToolProcess>> {
        return processes.transformLatest(ChannelProcessesTransform(channelId))
    }

    /**
     * Lazy gives one shared flow per manager. WhileSubscribed stops upstream collection after the
     * last subscriber leaves, and replay = 1 hands new subscribers the latest map.
     */
    override val statusPerProject: SharedFlow<Map<ProjectId, ProjectStatus>> by lazy {
        processes.transformLatest(StatusPerProjectTransform())
            .distinctUntilChanged()
            .shareIn(
                scope = coroutineScope,
                started = SharingStarted.WhileSubscribed(),
                replay = 1
            )
    }

    override val statusPerChannel: SharedFlow<Map<ChannelId, ToolStatus>> by lazy {
        processes.transformLatest(StatusPerChannelTransform())
            .distinctUntilChanged()
            .shareIn(
                scope = coroutineScope,
                started = SharingStarted.WhileSubscribed(),
                replay = 1
            )
    }

    /**
     * For example, pids {10} with A at pid 10 and B without a pid yields {A}. If A's state later
     * loses its pid, combine re-emits an empty set.
     */
    override fun getProcessesForPids(pids: Set<Pid>): Flow<Set<ToolProcess>> {
        return processes.transformLatest { processes ->
            val stateFlows = processes.map { process ->
                process.state.map { processState ->
                    Pair(process, processState)
                }
            }
            // Combine over no flows emits nothing, so an empty process set still yields one empty
            // set.
            val stateFlow = if (stateFlows.isEmpty()) {
                flowOf(setOf())
            } else {
                // keep only processes whose current pid is one of the requested ones
                combine(stateFlows) { stateArray ->
                    stateArray.filter { (_, state) -> state.pidOrNull in pids }
                        .map { (process, _) -> process }
                        .toSet()
                }
            }
            // Collects until the next process set arrives and transformLatest cancels this
            // collection.
            emitAll(stateFlow)
        }
    }

    suspend fun getMonitor(channelId: ChannelId): Flow<List<ToolRemoteDevStatus>> {
        return getProcessesForChannel(channelId).transformLatest { channelProcesses ->
            val statesList = channelProcesses.map { process ->
                process.state.map { state -> state.remoteDevStatus }
            }
            // Same empty guard as above, here emitting a single empty status list.
            val flow: Flow<List<ToolRemoteDevStatus>> = if (statesList.isEmpty()) {
                SingleStateFlow(emptyList())
            } else {
                // List order follows the iteration order of the channel's process set.
                combine(statesList) { statuses -> statuses.toList() }
            }
            emitAll(flow)
        }
    }
}
