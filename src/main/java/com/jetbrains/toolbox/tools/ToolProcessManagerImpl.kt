/*
 * Tracks running tool processes, each driven by its own state machine and listed by OS pid in the
 * shared _processes map. A process is created by createProcess from one of three events: a Launch
 * event from launchTool, a Discover event from an IDE connection, or a DiscoverViaStatus event
 * when an IntelliJ status names an unknown pid. Each new process starts a ToolProcessStateHandler
 * over its state, and that handler adds the process to _processes once an Attach event is handled.
 * The init collectors pair the map with the discovery, IntelliJ and Air status flows and turn each
 * status into an event for the matching process. Because they use collectLatest, any change to the
 * map restarts delivery with the newer map.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.air.AirStatusManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Status.ProcState
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import com.jetbrains.toolbox.tools.model.pidOrNull

import java.util.concurrent.CancellationException

import kotlin.jvm.JvmInline
import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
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
import kotlinx.coroutines.flow.update

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Processes are found by pid only after the handler has attached them, so a freshly launched
 * process is not in _processes yet.
 */
@VisibleForTesting
internal class ToolProcessManagerImpl(
  internal val toolManager: ToolManager,
  private val discoveryService: DiscoveryService,
  private val intelliJDiscoveryStatusManager: IntelliJDiscoveryStatusManager,
  private val intelliJStatusManager: IntelliJStatusManager,
  private val airStatusManager: AirStatusManager,
  private val splitModeHelper: IntelliJSplitModeHelper,
  internal val toolProcessStateWorkers: ToolProcessStateWorkers,
  internal val coroutineScope: CoroutineScope
) : AbstractToolProcessManager(coroutineScope) {

  /**
   * Map key for processes; as a value class it compares by the wrapped Pid, so two ids built from
   * equal pids find the same entry.
   */
  @JvmInline
  internal value class ToolProcessId(private val pid: Pid)

  /**
   * Equality and hash come from the state machine alone, so two wrappers over one machine count as
   * one element in the processes set.
   */
  class ToolProcessImpl(
    val stateMachine: StateMachine<
      ToolProcessState,
      ToolProcessEvent,
      ToolProcessEvent.Queueable,
      ToolProcessEvent.Multiqueueable
      >
  ) : ToolProcess {
    override val state: StateFlow<ToolProcessState>
      get() = stateMachine.state

    override suspend fun shutdown(forced: Boolean) {
      // Shutdown is queued as an event rather than acted on here, so the state machine handles it
      // in turn with its other events.
      stateMachine.queue(ToolProcessEvent.Request.Shutdown(forced))
    }

    override fun toString(): String = "ToolProcessImpl(stateMachine=$stateMachine)"

    override fun hashCode(): Int = stateMachine.hashCode()

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is ToolProcessImpl) return false
      return stateMachine == other.stateMachine
    }
  }

  /**
   * The state handler adds an entry on Attach if the pid is free and removes it when the OS
   * process exits; the init collector also drops Terminated entries.
   */
  internal val _processes = MutableStateFlow<Map<ToolProcessId, ToolProcessImpl>>(emptyMap())

  /**
   * Eager sharing keeps this set current from construction even with no subscribers; it starts
   * empty.
   */
  override val processes: StateFlow<Set<ToolProcessImpl>> = _processes
    .map { it.values.toSet() }
    .stateIn(coroutineScope, SharingStarted.Eagerly, setOf())

  init {
    coroutineScope.launch {
      _processes.collectLatest { processes ->
        Logger.debug("Tool processes: ${processes.keys}")
      }
    }

    // Discovery statuses are keyed by pid, so a status only reaches a process that is already
    // attached under that pid.
    coroutineScope.launch {
      combine(_processes, intelliJDiscoveryStatusManager.status) { processes, statuses ->
        Pair(processes, statuses)
      }.collectLatest { (processes, statuses) ->
        statuses.forEach { (pid, status) ->
          val process = processes[ToolProcessId(pid)]
          Logger.debug("Update status for $process: $status")
          // A status for a pid with no process is only logged, not turned into a new process.
          if (process != null) {
            try {
              when (status) {
                is IntelliJDiscoveryStatusManager.Status.Timeout -> process.stateMachine.process(
                  ToolProcessEvent.StatusTimeout
                )

                is IntelliJDiscoveryStatusManager.Status.Value -> {
                  // Open projects without a path are dropped; for example, three projects where
                  // one has a null path give two ProjectIds.
                  val projects =
                    status.value.openProjects.mapNotNull { it.path?.let(::ProjectId) }.toSet()
                  val intellijRemoteDevStatus = status.value.intellijRemoteDevStatus
                  val remoteDevStatus: ToolRemoteDevStatus.IntelliJ? =
                    intellijRemoteDevStatus?.let {
                      // If the current state carries no pid, this throws, and the catch below logs
                      // it as a failed status report.
                      val pidValue = process.stateMachine.state.value.pidOrNull?.value!!
                      ToolRemoteDevStatus.IntelliJ(
                        pidValue,
                        it.joinLink,
                        it.isControllerConnected,
                        it.secondsSinceLastControllerActivity,
                        it.backgroundTasksRunning,
                        status.toolId,
                        status.buildNumber
                      )
                    }
                  // A responsive UI thread maps to Ok, otherwise Error; projects and remote-dev
                  // status are passed on either way.
                  if (status.value.isUiThreadResponsive) {
                    process.stateMachine.process(
                      ToolProcessEvent.Status(
                        ProcState.Ok,
                        projects,
                        remoteDevStatus
                      )
                    )
                  } else {
                    process.stateMachine.process(
                      ToolProcessEvent.Status(
                        ProcState.Error,
                        projects,
                        remoteDevStatus
                      )
                    )
                  }
                }
              }
            } catch (c: CancellationException) {
              // Cancellation is rethrown so collectLatest can stop this pass when a newer map or
              // status arrives; the Throwable catch would otherwise swallow it.
              throw c
            } catch (t: Throwable) {
              Logger.warn(t, "Failed to report status")
            }
          }
        }
      }
    }

    // IntelliJ statuses are keyed by channel and carry their own pid; null entries are skipped.
    coroutineScope.launch {
      combine(_processes, intelliJStatusManager.status) { processes, statuses ->
        Pair(processes, statuses)
      }.collectLatest { (processes, intelliJStatuses) ->
        intelliJStatuses.forEach { (channelId, intelliJStatus) ->
          if (intelliJStatus == null) return@forEach
          val statusPid = Pid(intelliJStatus.pid)
          val process = processes[ToolProcessId(statusPid)]
          if (process == null) {
            // A pid with no process yet starts a new one through a DiscoverViaStatus event.
            legacyDiscovery(channelId, statusPid)
            return@forEach
          }
          val projects: Set<ProjectId> =
            intelliJStatus.openProjects.mapNotNull { it.path?.let(::ProjectId) }.toSet()
          // If the channel has no state or tool, the tool id falls back to the unknown application
          // and the build number to an empty one.
          val tool = toolManager.channelState[channelId]?.value?.tool
          val toolId = tool?.toolId ?: WellKnownApplications.unknown
          val buildNumber = tool?.buildNumber ?: BuildNumber("")
          val joinLink = intelliJStatus.joinLink
          // Remote-dev status is built only when the status has a join link; otherwise the event
          // carries null.
          val remoteDevStatus = joinLink?.let {
            ToolRemoteDevStatus.IntelliJ(
              intelliJStatus.pid,
              it,
              intelliJStatus.isUserPresent,
              intelliJStatus.secondSinceLastUserActivity,
              intelliJStatus.isBackgroundTaskRunning,
              toolId,
              buildNumber
            )
          }
          try {
            if (intelliJStatus.isUiThreadResponsive) {
              process.stateMachine.process(
                ToolProcessEvent.Status(
                  ProcState.Ok,
                  projects,
                  remoteDevStatus
                )
              )
            } else {
              process.stateMachine.process(
                ToolProcessEvent.Status(
                  ProcState.Error,
                  projects,
                  remoteDevStatus
                )
              )
            }
          } catch (c: CancellationException) {
            throw c
          } catch (t: Throwable) {
            Logger.warn(t, "Failed to report status")
          }
        }
      }
    }

    // Air statuses go to the process of their channel: Error when the status has one, else Ok.
    coroutineScope.launch {
      // Only the first process whose current state has the status's channel receives it; channels
      // with no such process are ignored.
      combine(_processes, airStatusManager.status) { processes, statuses ->
        Pair(processes, statuses)
      }.collectLatest { (processes, statuses) ->
        statuses.forEach { (channelId, status) ->
          processes.values.find { it.state.value.channelIdOrNull == channelId }?.stateMachine?.process(
            ToolProcessEvent.Status(if (status.error != null) ProcState.Error else ProcState.Ok, emptySet(), null)
          )
        }
      }
    }

    coroutineScope.launch {
      _processes.collectLatest { processes ->
        val terminated = processes.filterValues { it.state.value is ToolProcessState.Terminated }.keys
        if (terminated.isNotEmpty()) {
          _processes.update { it - terminated }
        }
      }
    }

    coroutineScope.launch {
      // Every connection is processed again whenever the map or the connection list changes.
      // discovery tolerates this because known pids only get an event.
      combine(_processes, discoveryService.connectionsFlow) { processes, connections ->
        Pair(processes, connections)
      }.collectLatest { (_, connections) ->
        connections.forEach { discovery(it) }
      }
    }
  }

  override suspend fun launchTool(
    channelId: ChannelId,
    toolId: ToolId,
    projectId: ProjectId?,
    arguments: List<String>?,
    runAsMode: RunAsMode?,
    confirm: Boolean?,
    outputHandler: ProcessOutputHandler?,
    errorHandler: ProcessOutputHandler?,
    toolParameters: ToolParameters?
  ): ToolProcess? {
    // Split-mode arguments are added only when the channel is in the model and its split mode is
    // set.
    val additionalArguments = toolManager.model.value[channelId]?.let { channel ->
      splitModeHelper.getSplitModeState(channel.channel, channel.tool)?.let { splitModeHelper.setSplitModeState(channel.channel, it).launchArguments }
    }
    // Example: arguments [a] with split-mode arguments [b] give [a, b]; if only one list exists it
    // is used alone; if neither exists the result is null.
    val launchArguments = if (arguments != null && additionalArguments != null) {
      arguments + additionalArguments
    } else {
      arguments ?: additionalArguments
    }

    // The process is returned at once, before it is attached or listed in _processes.
    return ToolProcessEvent.Launch(
      channelId,
      projectId?.value,
      runAsMode,
      launchArguments,
      outputHandler,
      errorHandler,
      toolParameters
    ).let(::createProcess)
  }

  internal fun discovery(connection: IdeConnection) {
    val pid = Pid(connection.pid)
    val event = ToolProcessEvent.Discover(connection)
    val process = _processes.value[ToolProcessId(pid)]
    if (process != null) {
      // A known process receives Discover only while it is in a RunningProcess state; otherwise
      // the connection is ignored and no duplicate is created.
      if (process.state.value is ToolProcessState.RunningProcess) {
        process.stateMachine.process(event)
      }
    } else {
      createProcess(event)
    }
  }

  private fun legacyDiscovery(channelId: ChannelId, pid: Pid) {
    ToolProcessEvent.DiscoverViaStatus(channelId, pid).let(::createProcess)
  }

  private fun createProcess(initial: ToolProcessEvent): ToolProcessImpl {
    // Child scope tied to the manager's job, so cancelling the manager scope cancels it. The
    // supervisor job keeps one failing coroutine from cancelling its siblings, and the handler
    // cancels this scope on Terminated.
    val scope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))
    val stateMachine = toolProcessStateMachine()
    return ToolProcessImpl(stateMachine)
      .also { toolProcess ->
        scope.launch {
          // collectLatest cancels a handler still working on an older state as soon as a newer
          // state arrives.
          stateMachine.state.collectLatest(
            ToolProcessStateHandler(toolProcess, scope, this@ToolProcessManagerImpl, stateMachine)
          )
        }
        // The initial event runs in its own coroutine, so createProcess returns without
        // suspending.
        scope.launch { stateMachine.process(initial) }
      }
  }

  /**
   * Returns true when destroyProcesses finishes within the timeout; on timeout withTimeoutOrNull
   * cancels it and yields null, giving false.
   */
  override suspend fun destroy(pids: List<Pid>, forced: Boolean, timeout: Duration): Boolean =
    withTimeoutOrNull(timeout) {
      destroyProcesses(pids, forced)
    } != null
}
