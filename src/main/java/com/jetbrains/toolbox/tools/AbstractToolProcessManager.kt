package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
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
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.transformLatest

/**
 * Abstract base class for tool process managers.
 *
 * This class provides common implementations for:
 * - Process state tracking
 * - Status aggregation
 * - Process finding methods
 *
 * Implementation classes must provide:
 * - [processes] - the running tool processes
 */
internal abstract class AbstractToolProcessManager(
  private val coroutineScope: CoroutineScope
) : ToolProcessManager {

  /**
   * Flow of status per channel ID.
   * Automatically handles empty process list by returning an empty map.
   */
  override val statusPerChannel: SharedFlow<Map<ChannelId, ToolStatus>> by lazy {
    // flatMapLatest cancels the previous combine whenever the process list changes, so states of
    // removed processes stop counting. The result is shared with a replay of one and only while
    // subscribed.
    processes.flatMapLatest { processes ->
      if (processes.isEmpty()) {
        flowOf(emptyMap())
      } else {
        // combine over an empty list of flows emits no value, so the empty case above emits an
        // explicit empty map instead; this applies equally to the other empty-list branches.
        combine(processes.map { it.state }) { states ->
          states.fold(emptyMap<ChannelId, ToolStatus>()) { acc, state ->
            val channelId = state.channelIdOrNull ?: return@fold acc
            // States without a channel ID were skipped. If two processes report the same channel,
            // the later one in list order wins.
            acc + (channelId to state.toToolStatus())
          }
        }
      }
    }.distinctUntilChanged().shareIn(coroutineScope, SharingStarted.WhileSubscribed(), 1)
  }

  /**
   * Flow of status per project ID.
   * Aggregates project statuses from all running processes.
   * When multiple processes exist for the same project, the minimum status is used.
   */
  override val statusPerProject: SharedFlow<Map<ProjectId, ProjectStatus>> by lazy {
    processes.flatMapLatest { processes ->
      if (processes.isEmpty()) {
        flowOf(emptyMap())
      } else {
        combine(processes.map { it.state }) { states ->
          states.fold(emptyMap<ProjectId, ProjectStatus>()) { acc, state ->
            val projects = (state as? ToolProcessState.HasProjects)?.projects ?: emptyList()
            val newStatus = state.toProjectStatus()
            projects.fold(acc) { projectAcc, projectId ->
              val existingStatus = projectAcc[projectId]
              // Use the minimum status when multiple processes exist for same project
              val aggregatedStatus = if (existingStatus != null) {
                // Example: if one process reports a status lower than another's for the same
                // project, the lower one is kept.
                minOf(existingStatus, newStatus)
              } else {
                newStatus
              }
              projectAcc + (projectId to aggregatedStatus)
            }
          }
        }
      }
    }.distinctUntilChanged().shareIn(coroutineScope, SharingStarted.WhileSubscribed(), 1)
  }

  /**
   * Returns processes associated with a specific channel ID.
   * Automatically handles empty process list by returning an empty set.
   */
  override fun getProcessesForChannel(channelId: ChannelId): Flow<Set<ToolProcess>> {
    return processes.flatMapLatest { processes ->
      val filteredFlows = processes.map { process ->
        process.state.map { state -> process to state }
      }

      if (filteredFlows.isEmpty()) {
        flowOf(emptySet())
      } else {
        // The set is recomputed whenever any process state changes, not only when the list
        // changes.
        combine(filteredFlows) { processStates ->
          processStates
            .filter { (_, state) -> state.channelIdOrNull == channelId }
            .map { (process, _) -> process }
            .toSet()
        }
      }
    }
  }

  override fun getProcessesForPids(pids: Set<Pid>): Flow<Set<ToolProcess>> {
      // transformLatest cancels the previous combine whenever the process set changes, so state
      // from removed processes is never emitted.
      return processes.transformLatest { processes ->
          val stateFlows = processes.map { process ->
              process.state.map { processState ->
                  Pair(process, processState)
              }
          }
          // combine over an empty list emits nothing, so without this branch subscribers would
          // see no value at all while there are no processes.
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
          emitAll(stateFlow)
      }
  }

  /**
   * Returns a flow of remote development status for a specific channel ID.
   * Collects RemoteDevStatus from all processes running for this channel.
   * Automatically handles empty process list by returning an empty list.
   */
  suspend fun getMonitor(channelId: ChannelId): Flow<List<ToolRemoteDevStatus>> {
    return getProcessesForChannel(channelId).flatMapLatest { processes ->
      val flows = processes.map { process ->
        process.state.map { state ->
          (state as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus
        }
      }

      if (flows.isEmpty()) {
        SingleStateFlow(emptyList())
      } else {
        // Processes whose state has no remote dev status are dropped, so the list can be shorter
        // than the process set.
        combine(flows) { statusArray -> statusArray.filterNotNull() }
      }
    }
  }

  /**
   * Finds a process by its PID.
   */
  override suspend fun findByPid(pid: Pid): ToolProcess? {
    // Reads current values once without waiting; the first match in list order is returned, or
    // null if none.
    return processes.value.firstOrNull { it.state.value.pidOrNull == pid }
  }

  /**
   * Finds a process by its channel ID.
   */
  override suspend fun findByChannelId(channelId: ChannelId): ToolProcess? {
    return processes.value.firstOrNull { it.state.value.channelIdOrNull == channelId }
  }
}
