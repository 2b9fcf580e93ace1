/*
 * Tracks running tool processes, each driven by its own state machine, keyed by process id in a
 * shared map that backs the public process flows. Processes are created on launch requests or on
 * IDE connections from the discovery service. A process enters the map only when its machine
 * reports a running state, and leaves it on shutdown. Background watchers restart whenever the map
 * changes: they queue periodic checks and timeout errors per process and stop IntelliJ discovery
 * once the map empties.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.isRunning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import kotlin.jvm.JvmInline
import kotlin.time.Duration.Companion.seconds

@VisibleForTesting
class ToolProcessManagerImpl(
    private val toolManager: ToolManager,
    private val discoveryService: DiscoveryService,
    private val intelliJDiscoveryStatusManager: IntelliJDiscoveryStatusManager,
    private val intelliJStatusManager: IntelliJStatusManager,
    private val fleetStatusManager: FleetStatusManager,
    private val splitModeHelper: IntelliJSplitModeHelper,
    private val toolProcessStateWorkers: ToolProcessStateWorkers,
    private val coroutineScope: CoroutineScope,
) : AbstractToolProcessManager(coroutineScope) {

    companion object {
        /**
         * Equality comes from the data class, so two wrappers around the same state machine
         * compare equal.
         */
        data class ToolProcessImpl(
            val stateMachine: StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>
        ) : ToolProcess {
            override val state: StateFlow<ToolProcessState>
                get() = stateMachine.state

            /**
             * Queues a shutdown request only while the current state counts as running; in any
             * other state the call does nothing.
             */
            override suspend fun shutdown(forced: Boolean) {
                if (state.value.isRunning()) {
                    stateMachine.queue(ToolProcessEvent.Request.Shutdown(forced))
                }
            }
        }
    }

    /**
     * Map key wrapping a Pid; equality follows the wrapped Pid, so a pid maps to at most one
     * process.
     */
    @JvmInline
    private value class ToolProcessId(private val pid: Pid)

    /**
     * Holds only processes whose machine has reached RunningProcess at least once, keyed by the
     * pid from that state; entries are removed when the process reaches Shutdown.
     */
    private val _processes: MutableStateFlow<Map<ToolProcessId, ToolProcessImpl>> = MutableStateFlow(emptyMap())

    /**
     * Started eagerly, so it mirrors the map from construction with an empty set as the first
     * value, even with no collectors.
     */
    override val processes: StateFlow<Set<ToolProcessImpl>> = _processes
        .map { it.values.toSet() }
        .stateIn(coroutineScope, SharingStarted.Eagerly, emptySet())

    init {
        coroutineScope.launch {
            // collectLatest cancels every per-process watcher and starts new ones on each map
            // change, so all pending delays below restart whenever any process is added or
            // removed.
            _processes.collectLatest { processes ->
                kotlinx.coroutines.coroutineScope {
                    processes.forEach { (_, process) ->
                        launch {
                            // Reacts only to the connected-mode state inside RunningProcess;
                            // distinctUntilChanged keeps repeated running updates with the same
                            // inner state from restarting the timer.
                            process.state
                                .mapNotNull { (it as? ToolProcessState.RunningProcess)?.state?.state }
                                .distinctUntilChanged()
                                .collectLatest { state ->
                                    when (state) {
                                        ConnectedModeState.Initializing,
                                        ConnectedModeState.Setup,
                                        ConnectedModeState.Loading,
                                        ConnectedModeState.Syncing,
                                        ConnectedModeState.Custom,
                                        -> {
                                            // collectLatest cancels this delay when the inner
                                            // state changes, so a timeout is queued only if the
                                            // state stays put for the full 20 seconds.
                                            delay(20.seconds)
                                            process.stateMachine.queue(ToolProcessEvent.Error.Timeout)
                                        }

                                        ConnectedModeState.ShuttingDown,
                                        ConnectedModeState.Disconnected,
                                        ConnectedModeState.Terminated,
                                        -> {
                                            delay(20.seconds)
                                            process.stateMachine.queue(ToolProcessEvent.Error.Timeout)
                                        }

                                        // These inner states have no timer and never produce a
                                        // timeout here.
                                        ConnectedModeState.Unresponsive,
                                        ConnectedModeState.Connected,
                                        ConnectedModeState.Shutdown,
                                        ConnectedModeState.Failed,
                                        ConnectedModeState.Stopped,
                                        -> Unit
                                    }
                                }
                        }
                    }
                }
            }
        }

        coroutineScope.launch {
            _processes.collectLatest { processes ->
                kotlinx.coroutines.coroutineScope {
                    processes.forEach { (_, process) ->
                        launch {
                            // Any new state, running or not, cancels the loop below through
                            // collectLatest.
                            process.state.collectLatest { state ->
                                if (state is ToolProcessState.RunningProcess) {
                                    // Queues a check every 20 seconds for as long as the process
                                    // stays in one running state; a new state restarts the
                                    // 20-second count.
                                    while (true) {
                                        delay(20.seconds)
                                        process.stateMachine.queue(ToolProcessEvent.Request.Check)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        coroutineScope.launch {
            _processes.collectLatest { processes ->
                kotlinx.coroutines.coroutineScope {
                    processes.forEach { (_, process) ->
                        launch {
                            process.state
                                .collectLatest { state ->
                                    when (state) {
                                        is ToolProcessState.RunningProcess -> {
                                            if (state.state.state == ConnectedModeState.ShuttingDown) {
                                                delay(20.seconds)
                                                process.stateMachine.queue(ToolProcessEvent.Error.Timeout)
                                            }
                                        }

                                        is ToolProcessState.Starting -> {
                                            // Starting gets a longer window, 30 seconds, than the
                                            // other timed states before a timeout is queued.
                                            delay(30.seconds)
                                            process.stateMachine.queue(ToolProcessEvent.Error.Timeout)
                                        }

                                        is ToolProcessState.ShuttingDown -> {
                                            delay(20.seconds)
                                            process.stateMachine.queue(ToolProcessEvent.Error.Timeout)
                                        }

                                        is ToolProcessState.Discovering,
                                        is ToolProcessState.Error,
                                        ToolProcessState.Shutdown,
                                        -> Unit
                                    }
                                }
                        }
                    }
                }
            }
        }

        coroutineScope.launch {
            _processes.collectLatest { processes ->
                kotlinx.coroutines.coroutineScope {
                    processes.forEach { (id, process) ->
                        launch {
                            // Uses collect rather than collectLatest, so the removal below is not
                            // cancelled by a later state on the same process.
                            process.state.collect { state ->
                                when (state) {
                                    is ToolProcessState.Discovering -> Unit
                                    is ToolProcessState.Error -> Unit
                                    is ToolProcessState.RunningProcess -> Unit
                                    is ToolProcessState.ShuttingDown -> Unit
                                    ToolProcessState.Shutdown -> {
                                        // updateAndGet returns the map after removal, so the
                                        // emptiness check sees this removal and any racing updates
                                        // applied atomically.
                                        val state = _processes.updateAndGet { it.minus(id) }
                                        if (state.isEmpty()) {
                                            // Discovery is stopped only when the last tracked
                                            // process is removed.
                                            intelliJDiscoveryStatusManager.stopDiscovery()
                                        }
                                    }

                                    is ToolProcessState.Starting -> Unit
                                }
                            }
                        }
                    }
                }
            }
        }

        coroutineScope.launch {
            // Collection of the discovery flow restarts on every map change; each connection is
            // handled against the map as it is at that moment.
            _processes.collectLatest {
                discoveryService.discovery.collect { connection ->
                    discovery(connection)
                }
            }
        }

        coroutineScope.launch {
            _processes.collectLatest { processes ->
                kotlinx.coroutines.coroutineScope {
                    processes.forEach { (id, process) ->
                        launch {
                            process.state.collect { state ->
                                if (state is ToolProcessState.Shutdown) {
                                    // Removing an id that is already gone leaves the map
                                    // unchanged, so a second removal pass for the same process has
                                    // no effect on the map.
                                    val afterRemove = _processes.updateAndGet { it.minus(id) }
                                    if (afterRemove.isEmpty()) {
                                        intelliJDiscoveryStatusManager.stopDiscovery()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Emits a set with one process when the pid is tracked and an empty set otherwise, re-emitting
     * on every map change.
     */
    override fun getProcessesForPid(pid: Pid): Flow<Set<ToolProcess>> {
        return _processes.flatMapLatest { map ->
            flowOf(map[ToolProcessId(pid)]?.let { setOf<ToolProcess>(it) } ?: emptySet<ToolProcess>())
        }
    }

    override suspend fun launchTool(
        channelId: ChannelId,
        toolId: String,
        projectPath: String?,
        launchArguments: List<String>?,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?,
        handleOut: ProcessOutputHandler?,
        handleErr: ProcessOutputHandler?,
        toolParametersOverride: ToolParameters?
    ): ToolProcess? {
        // Null unless the channel exists in the tool model and runInSplitMode is set; otherwise
        // the helper records the split-mode state for that channel and supplies its arguments.
        val splitModeArguments = toolManager.model.value[channelId]?.let { myChannel ->
            runInSplitMode?.let {
                splitModeHelper.setSplitModeState(myChannel.channel, it).launchArguments
            }
        }
        // Both null gives null; only one present gives that list; both present gives the launch
        // arguments followed by the split-mode ones, e.g. [a] and [b] give [a, b].
        val launchCommand = launchArguments
            ?.let {
                if (splitModeArguments != null) it + splitModeArguments else it
            }
            ?: splitModeArguments

        return createProcess(
            ToolProcessEvent.Launch(
                channelId = channelId,
                projectPath = projectPath,
                runAs = runAs,
                launchArguments = launchCommand,
                handleErr = handleErr,
                handleOut = handleOut,
                toolParametersOverride = toolParametersOverride
            )
        )
    }

    /**
     * The pid from the connection decides whether this is a known process or a new one.
     */
    private suspend fun discovery(connection: IdeConnection) {
        val procId = ToolProcessId(Pid(connection.pid))
        val event = ToolProcessEvent.Discover(connection)
        val process = _processes.value[procId]
        if (process != null) {
            // an already known process only accepts the connection while it is running
            if (process.state.value is ToolProcessState.RunningProcess) {
                // Processed directly rather than queued, so this call suspends until the machine
                // handles the event.
                process.stateMachine.process(event)
            }
        } else {
            // An unknown pid starts a new machine; it joins the map only once its state becomes
            // RunningProcess.
            createProcess(event)
        }
    }

    private fun legacyDiscovery(channelId: ChannelId, pid: Pid) {
        createProcess(ToolProcessEvent.DiscoverViaStatus(channelId, pid))
    }

    /**
     * Not suspending: it returns the wrapper at once while the initial event is handled in the
     * background.
     */
    private fun createProcess(initialEvent: ToolProcessEvent): ToolProcessImpl {
        // own supervisor so a failing process does not cancel the manager's scope
        val processScope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))
        val machine = toolProcessStateMachine()
        val toolProcess = ToolProcessImpl(machine)

        processScope.launch {
            // Registers the process in the map each time a running state arrives; a running state
            // with a different pid adds another entry for the same wrapper.
            machine.state.collect { state ->
                when (state) {
                    // Cancelling here also ends this collector and any other work launched in the
                    // process scope.
                    ToolProcessState.Shutdown -> processScope.cancel()
                    is ToolProcessState.Discovering -> Unit
                    is ToolProcessState.Error -> Unit
                    is ToolProcessState.RunningProcess -> _processes.update { it + (ToolProcessId(state.pid) to toolProcess) }
                    is ToolProcessState.ShuttingDown -> Unit
                    is ToolProcessState.Starting -> Unit
                }
            }
        }

        processScope.launch {
            // Launched after the state collector, so the state updates caused by this event go to
            // an already started watcher.
            machine.process(initialEvent)
        }

        return toolProcess
    }
}
