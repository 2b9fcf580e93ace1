package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolRemoteDevStatusDto
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.AbstractToolProcessManager
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.job
import org.tinylog.kotlin.Logger

/**
 * The tool processes of a remote environment, as its agent reports them over the current connection
 * ([rawInterfaces]); while disconnected there are none. Launches go to the connection's tool launch
 * manager, and destroy requests to its [ToolProcessService].
 */
internal class RemoteToolProcessManager(
  devEnvironmentId: DevEnvironmentId,
  private val rawInterfaces: StateFlow<RawInterfaces?>,
  clientHandleManager: JBClientConnectionHandleManager,
  toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
  clientConnectionTracker: ClientConnectionTracker,
  environmentScope: CoroutineScope,
) : AbstractToolProcessManager(environmentScope) {

  /**
   * One remote process: its state follows the agent's state stream from the moment the process is
   * listed (NoProcess until the first state arrives) until it leaves the list.
   */
  private class RemoteToolProcess(
    private val id: ToolProcessIdDto,
    private val service: ToolProcessService,
    parent: CoroutineScope,
  ) : ToolProcess {
    val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext.job))

    override val state: StateFlow<ToolProcessState> = service.getState(id)
      .map { it.toToolProcessState() }
      .stateIn(scope, SharingStarted.Eagerly, ToolProcessState.NoProcess)

    override suspend fun shutdown(forced: Boolean) {
      service.shutdown(id, forced)
    }

    override fun toString(): String = "RemoteToolProcess(pid=${id.pid})"
  }

  override val processes: StateFlow<Set<ToolProcess>> = rawInterfaces
    .flatMapLatest { raw ->
      raw?.toolProcessService?.let { service ->
        // A process list that ends with an error (the connection is gone) leaves no processes.
        remoteProcesses(service).catch { e ->
          Logger.warn(e, "Remote tool processes are no longer available")
          emit(emptySet())
        }
      } ?: flowOf(emptySet())
    }
    .stateIn(environmentScope, SharingStarted.Eagerly, emptySet())

  /**
   * Keeps one [RemoteToolProcess] per listed id, so a process stays the same object while it is
   * listed; a process that leaves the list stops following its state.
   */
  private fun remoteProcesses(service: ToolProcessService): Flow<Set<ToolProcess>> = channelFlow {
    val known = mutableMapOf<ToolProcessIdDto, RemoteToolProcess>()
    service.getProcesses().collect { ids ->
      (known.keys - ids).forEach { known.remove(it)?.scope?.cancel() }
      ids.forEach { id -> known.getOrPut(id) { RemoteToolProcess(id, service, this@channelFlow) } }
      send(known.values.toSet())
    }
  }

  /**
   * The output handlers and tool parameters are for local processes; the remote launch takes none
   * of them. Returns the channel's process as far as the agent has reported it, or null while
   * disconnected.
   */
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
    val toolLaunchManager = rawInterfaces.value?.toolLaunchManager ?: return null
    toolLaunchManager.launchTool(channelId, toolId, projectId, arguments, runAsMode = runAsMode, confirm = confirm)
    return findByChannelId(channelId)
  }

  /**
   * The agent destroys the processes on the host; false while disconnected.
   */
  override suspend fun destroy(pids: List<Pid>, force: Boolean, gracefulTimeout: Duration): Boolean =
    rawInterfaces.value?.toolProcessService?.destroy(pids, force, gracefulTimeout) ?: false
}

/**
 * The agent's process state as the local model has it; a remote process has no local IDE connection.
 */
private fun ToolProcessStateDto.toToolProcessState(): ToolProcessState = with(DtoMappers) {
  when (this@toToolProcessState) {
    ToolProcessStateDto.NoProcessDto -> ToolProcessState.NoProcess
    is ToolProcessStateDto.ProcExistsDto ->
      ToolProcessState.ProcExists(pid, channelId?.toLocal(), null, remoteDevStatus?.toToolRemoteDevStatus())
    is ToolProcessStateDto.ToolActiveDto ->
      ToolProcessState.ToolActive(pid, channelId?.toLocal(), null, projects.map(::ProjectId).toSet(), remoteDevStatus?.toToolRemoteDevStatus())
    is ToolProcessStateDto.ToolErrorDto ->
      ToolProcessState.ToolError(pid, channelId?.toLocal(), null, projects.map(::ProjectId).toSet(), remoteDevStatus?.toToolRemoteDevStatus())
    // Only a running process can be exiting; any other previous state stands as it is.
    is ToolProcessStateDto.ExitingDto -> when (val previous = previousState.toToolProcessState()) {
      is ToolProcessState.RunningProcess -> ToolProcessState.Exiting(forced, previous)
      else -> previous
    }
    is ToolProcessStateDto.TerminatedDto -> ToolProcessState.Exited(channelId?.toLocal(), wasRemoteIde)
    is ToolProcessStateDto.FailedDto ->
      ToolProcessState.Failed(channelId?.toLocal(), wasRemoteIde, RemoteToolProcessFailure(message, stacktrace))
  }
}

private fun ToolRemoteDevStatusDto.toToolRemoteDevStatus(): ToolRemoteDevStatus = when (this) {
  is ToolRemoteDevStatusDto.IntelliJRemoteDevStatusDto -> ToolRemoteDevStatus.IntelliJ(
    pid,
    joinLink,
    isControllerConnected,
    secondsSinceLastControllerActivity,
    backgroundTasksRunning,
    ToolId(toolId),
    BuildNumber(buildNumber)
  )
}
