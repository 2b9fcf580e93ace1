/*
 * Keeps a set of running tool processes, each driven by its own state machine, and feeds outside
 * status sources into those machines. A process is created from a launch request, from an IDE
 * connection discovery or from a channel and pid known by status, and its state machine then runs
 * in a child supervisor scope. The constructor starts several long-lived coroutines that combine
 * the process map with discovery statuses, IntelliJ statuses, air statuses, the tool manager model
 * and live connections. Each uses collectLatest, so work for an older map or status is cancelled
 * as soon as either input changes. Destroying processes is bounded by a timeout.
 */
package com.jetbrains.toolbox.tools

import com.intellij.station.comms.services.DiscoveryService
import com.intellij.station.comms.services.IdeConnection
import com.jetbrains.app.logger.LoggedError
import com.jetbrains.toolbox.air.AirStatusManager
import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.StateMachineException
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import com.jetbrains.toolbox.tools.model.connectionOrNull
import com.jetbrains.toolbox.tools.model.pidOrNull
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import kotlin.jvm.JvmInline
import kotlin.time.Duration

@VisibleForTesting
class ToolProcessManagerImpl(
  private val toolManager: ToolManager,
  private val discoveryService: DiscoveryService,
  private val intelliJDiscoveryStatusManager: IntelliJDiscoveryStatusManager,
  private val intelliJStatusManager: IntelliJStatusManager,
  private val airStatusManager: AirStatusManager,
  private val splitModeHelper: IntelliJSplitModeHelper,
  private val toolProcessStateWorkers: ToolProcessStateWorkers,
  private val coroutineScope: CoroutineScope
) : AbstractToolProcessManager(coroutineScope) {

  /**
   * Wraps a Pid to serve as the process map key; two keys are equal when their wrapped pids are
   * equal.
   */
  @JvmInline
  private value class ToolProcessId(val pid: Pid)

  private val _processes = MutableStateFlow<Map<ToolProcessId, ToolProcessImpl>>(emptyMap())
  /**
   * Public view holding only the process values as a set; started eagerly, so it stays current
   * even with no collectors, and it starts empty.
   */
  val processes: StateFlow<Set<ToolProcessImpl>> =
    _processes.map { it.values.toSet() }.stateIn(coroutineScope, SharingStarted.Eagerly, emptySet())

  init {
    coroutineScope.launch {
      // collectLatest cancels an unfinished onProcessesChanged call whenever the map changes
      // again.
      _processes.collectLatest(::onProcessesChanged)
    }

    // report statuses
    coroutineScope.launch {
      combine(
        _processes,
        intelliJDiscoveryStatusManager.status, ::combineProcessesWithDiscoveryStatuses
      ).collectLatest { (processes, statuses) ->
        for ((pid, status) in statuses) {
          // Statuses are keyed by pid; a pid with no tracked process is still logged (as null) but
          // nothing is sent for it.
          val process = processes[ToolProcessId(pid)]
          Logger.debug("Update status for $process: $status")
          if (process != null) {
            try {
              when(status) {
                is IntelliJDiscoveryStatusManager.Status.Timeout -> {
                  // A timed-out status query becomes a StatusTimeout event for that process.
                  process.stateMachine.process(ToolProcessEvent.StatusTimeout)
                }
                is IntelliJDiscoveryStatusManager.Status.Value -> {
                  // Projects without a path are dropped, and the set collapses duplicate paths.
                  val projects = status.value.openProjects
                    .mapNotNull { it.path?.let(::ProjectId) }
                    .toSet()
                  // Remote-dev status is built only when the current state exposes a pid and the
                  // IDE reports remote-dev data; otherwise null is passed on.
                  val alivePid = (process.stateMachine.state.value).getPidOrNull()
                  val remoteDevStatus = alivePid?.let {
                    status.value.intellijRemoteDevStatus?.let {
                      ToolRemoteDevStatus.IntelliJ(
                        alivePid.value,
                        it.joinLink,
                        it.isControllerConnected,
                        it.secondsSinceLastControllerActivity,
                        it.backgroundTasksRunning,
                        status.toolId,
                        status.buildNumber
                      )
                    }
                  }
                  // An unresponsive UI thread is reported as Error, a responsive one as Ok; both
                  // events carry the same projects and remote-dev status.
                  if (!status.value.isUiThreadResponsive) {
                    process.stateMachine.process(ToolProcessEvent.Status(
                      ToolProcessEvent.Status.ProcState.Error,
                      projects,
                      remoteDevStatus
                    ))
                  } else {
                    process.stateMachine.process(ToolProcessEvent.Status(
                      ToolProcessEvent.Status.ProcState.Ok,
                      projects,
                      remoteDevStatus
                    ))
                  }
                }
              }
            } catch (c: CancellationException) {
              // Cancellation must propagate so collectLatest can restart; any other failure is
              // logged, and the loop moves on to the next pid.
              throw c
            } catch (t: Throwable) {
              Logger.warn(t, "Failed to report status")
            }
          }
        }
      }
    }

    // apply IntelliJ status changes
    coroutineScope.launch {
      combine(
        _processes,
        intelliJStatusManager.status,
        ::combineProcessesWithIntelliJStatuses
      ).collectLatest(::applyIntelliJStatuses)
    }

    // apply air status changes
    coroutineScope.launch {
      combine(_processes, airStatusManager.status, ::combineProcessesWithAirStatuses)
        .collectLatest(::applyAirStatuses)
    }

    // track installation directories of processes that have no channel yet
    coroutineScope.launch {
      try {
        // For each new map, processes with no channel yet but with a reported installation
        // directory are keyed by that path (the last one wins on a shared path), and the tool
        // manager model is then followed until the map changes.
        _processes.collectLatest { processes ->
          val processesWithOutChannel = processes
            .values
            .filter { it.stateMachine.state.value.getChannelIdOrNull() == null }
            .mapNotNull { process ->
              process.stateMachine.state.value.getConnectionOrNull()?.intelliJToolInformation?.installationDirectory?.let {
                it.toPath() to process
              }
            }.toMap()
          toolManager.model.collectLatest { updateProcessesWithoutChannel(processesWithOutChannel, it) }
        }
      } catch (sme: StateMachineException) {
        // A state machine failure is logged and ends only this coroutine, so directory tracking
        // stops while the other collectors keep running.
        val sanitizedError = LoggedError(sme.message, sme, true)
        Logger.error(sanitizedError)
        cancel(sme.toString(), sme)
      }

    }

    // apply connections changes
    coroutineScope.launch {
      try {
        // Connection changes are applied per map snapshot; a StateMachineException stops only this
        // collector in the same way.
        combine(_processes, discoveryService.connectionsFlow, ::combineProcessesWithConnections)
          .collectLatest(::applyConnections)
      } catch (sme: StateMachineException) {
        val sanitizedError = LoggedError(sme.message, sme, true)
        Logger.error(sanitizedError)
        cancel(sme.toString(), sme)
      }
    }
  }

  suspend fun launchTool(
    channelId: ChannelId,
    toolId: ToolId,
    projectPath: String?,
    launchArguments: List<String>?,
    runAs: RunAsMode?,
    runInSplitMode: Boolean?,
    handleOut: ProcessOutputHandler?,
    handleErr: ProcessOutputHandler?,
    toolParametersOverride: ToolParameters?
  ): ToolProcess {
    // The channel is read from the current model snapshot, and split-mode arguments are produced
    // only when that channel exists and the caller gave a split-mode choice.
    val channel = toolManager.model.value[channelId]
    val splitModeArguments = if (channel != null && runInSplitMode != null) {
      splitModeHelper.setSplitModeState(channel.channel, runInSplitMode).launchArguments
    } else {
      null
    }

    // Caller arguments come first and split-mode arguments are appended, e.g. ["a"] and ["b"] give
    // ["a","b"]; if only one list exists it is used, and if neither exists the result is null.
    val launchArguments = if (launchArguments != null && splitModeArguments != null) {
      launchArguments + splitModeArguments
    } else {
      launchArguments ?: splitModeArguments
    }


    val launch = ToolProcessEvent.Launch(
      channelId, projectPath, runAs, launchArguments, handleOut, handleErr, toolParametersOverride
    )
    return createProcess(launch)
  }

  /**
   * A known pid only receives the event while it is a running process; an unknown pid gets a new
   * process.
   */
  internal fun discovery(connection: IdeConnection) {
    val procId = Pid(connection.pid)
    val event = ToolProcessEvent.Discover(connection)
    val process = _processes.value[ToolProcessId(procId)]
    if (process != null) {
      if (process.state.value is ToolProcessState.RunningProcess) {
        // do not create a process for every discovery, only the first
        process.stateMachine.process(event)
      }
    } else {
      createProcess(event)
    }
  }

  /**
   * Always creates a new process from the channel and pid, without checking whether that pid is
   * already tracked.
   */
  private fun legacyDiscovery(channelId: ChannelId, pid: Pid) {
    val discover = ToolProcessEvent.DiscoverViaStatus(channelId, pid)
    createProcess(discover)
  }

  private fun createProcess(initial: ToolProcessEvent): ToolProcessImpl {
    // The SupervisorJob is a child of the manager's job: cancelling the manager stops this
    // process, while a failing coroutine here does not cancel the manager or other processes.
    val supervisorScope = CoroutineScope(
      coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job)
    )
    val stateMachine = toolProcessStateMachine()
    val process = ToolProcessImpl(stateMachine)
    supervisorScope.launch {
      // Every state change is handed to onToolProcessState; collectLatest cancels the handling of
      // a state that has already been replaced.
      stateMachine.state.collectLatest {
        onToolProcessState(process, supervisorScope, this@ToolProcessManagerImpl, stateMachine, it)
      }
    }
    supervisorScope.launch {
      stateMachine.processInitialEvent(initial)
    }
    // Returned at once: the initial event is processed asynchronously, and this method does not
    // add the process to the map.
    return process
  }

  /**
   * Equality and hashing follow the state machine, so two wrappers around the same machine compare
   * equal.
   */
  data class ToolProcessImpl(
    val stateMachine: StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>
  ) : ToolProcess {
    override val state: StateFlow<ToolProcessState>
      get() = stateMachine.state

    /**
     * The shutdown request is queued on the state machine rather than processed inline, so it
     * takes effect in the machine's own event order.
     */
    override suspend fun shutdown(forced: Boolean) {
      stateMachine.queue(ToolProcessEvent.Request.Shutdown(forced))
    }
  }


  /**
   * Returns true when destroyProcesses finishes within the timeout and false when the timeout
   * expires first.
   */
  suspend fun destroy(pids: List<Pid>, forced: Boolean, timeout: Duration): Boolean =
    withTimeoutOrNull(timeout) {
      destroyProcesses(pids, forced)
    } != null
}
