/*
 * Keeps one state machine per tool channel in a mutable flow map and turns callers' requests into
 * events that are processed or queued on those machines. The channels are stored, preinstalled and
 * detected tools, plus the Toolbox application itself. At construction the map is filled from
 * stored channel files, preinstalled channels and a Toolbox entry. When autoUpdate is on,
 * background collectors then react to local disk scans, new available-tools versions, refresh
 * status and environment changes by starting scans or queueing refreshes. Each machine runs in its
 * own supervised child scope, with coroutines that collect its states, send its initial event and
 * persist its tool instance. Two derived flows, transitions and model, merge every machine's
 * events and latest channel states and follow the map as channels come and go.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.versionNumber
import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.environment.isToolInstallationAllowed
import com.jetbrains.toolbox.environment.isToolUninstallationAllowed
import com.jetbrains.toolbox.environment.isToolUpdateAllowed
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.withNewInstallDirectoryForTools
import com.jetbrains.toolbox.tools.channelStateMachine
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolTerminator
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * When autoUpdate is false, none of the watchers in the init block are started, so disk scans,
 * feed versions, refresh status and environment changes trigger no scans or refreshes here.
 */
class ToolManagerImpl(
    private val settingsManager: SettingsManager,
    private val toolUninstaller: ToolUninstaller,
    internal val localToolPathManager: LocalToolPathManager,
    private val localToolProvider: LocalToolProvider,
    private val availableToolsFacade: AvailableToolsFacade,
    private val fileSystem: FileSystem,
    internal val channelFileHelper: ChannelFileHelper,
    private val preinstalledChannelFileHelper: PreinstalledChannelFileHelper,
    private val toolInstanceHelper: ToolInstanceHelper,
    internal val channelStateWorkers: ChannelStateWorkers,
    private val osIntegrationManager: OSIntegrationManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val coroutineScope: CoroutineScope,
    private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val recoveryManager: RecoveryManager,
    private val selfAutoUpdateAllowed: Boolean,
    autoUpdate: Boolean = true,
) : ToolManager {

    // NOTE: Use `removedChannelIds` as a HashSet only
    internal val removedChannelIds = ConcurrentHashMap<ChannelId, Unit>()

    /**
     * Property initializers run in declaration order, so loadModel runs before the init block.
     * While it runs, _channelState itself is not yet assigned. That is why every machine created
     * during loading is detached (attach = false) and enters the map only through this initial
     * value.
     */
    internal val _channelState =
        MutableStateFlow(loadModel())
    /**
     * Shared eagerly in coroutineScope, so collection starts at construction. shareIn is called
     * with its default replay of zero, so events emitted before a subscriber arrives are not
     * replayed to it.
     */
    override val transitions: SharedFlow<TransitionEvent<State, ChannelEvent>>
    /**
     * The stateIn initial value is built synchronously from the machines already in _channelState,
     * keeping only those currently in a ChannelState. Readers therefore see the loaded channels
     * before the folded flow produces its first value.
     */
    override val model: StateFlow<Map<ChannelId, ChannelState>>

    /** [updateAll] starts every eligible update at once, so no channel is left waiting on it. */
    override val updateAllWaitingChannels: StateFlow<Set<ChannelId>> = MutableStateFlow(emptySet())

    /**
     * Reads the stored channel files with runBlocking on the constructing thread and normalizes
     * them. It then passes only the surviving IDs to channelFileHelper.retain. Map.plus lets later
     * pairs win, so the Toolbox entry added last replaces any stored or preinstalled channel under
     * the same ID.
     */
    private fun loadModel(): Map<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>> {
        runBlocking {
            // Duplicates per installation directory are removed before retain is called, so the
            // IDs of dropped duplicates are not among those passed to it.
            normalizeModel(channelFileHelper.readAll())
        }.let {
            runBlocking {
                channelFileHelper.retain(it.keys)
            }

            // Subtracting the stored keys gives stored channels precedence: a preinstalled channel
            // whose ID already has a stored file is not recreated in Preinstalling.
            val preinstalledModel = preinstalledChannelFileHelper.getAll().minus(it.keys)

            // Installation directories of stored channels that are ready to be recovered.
            val readyToRecovery =
                recoveryManager.retain(
                    it.values.map {
                        it.channel.installationDirectory
                    },
                )

            // Each stored channel starts in ChannelState.Initial, and its first event is chosen by
            // its directory. For example, a channel whose installation directory is in the set
            // returned by recoveryManager.retain is sent Recovery, and every other stored channel
            // is sent Refresh.
            return it.mapValues { (channelId, toolInstance) ->
                createDetachedToolStateMachine(
                    channelId,
                    toolInstance.channel,
                    toolInstance.tool,
                    initial =
                        if (toolInstance.channel.installationDirectory in readyToRecovery) {
                            ChannelEvent.Recovery
                        } else {
                            ChannelEvent.Refresh
                        },
                )
            }.plus(
                preinstalledModel.mapValues { (channelId, preinstalledChannel) ->
                    createDetachedToolStateMachine(channelId, preinstalledChannel)
                },
            ).plus(
                WellKnownChannelId.toolbox to
                        createToolboxStateMachine(WellKnownChannelId.toolbox),
            )
        }
    }

    init {
        if (autoUpdate) {
            // Apply local tool changes detected on disk.
            coroutineScope.launch {
                // Updates are handled one at a time in collection order. A Changed result is
                // therefore fully applied before a later Removed result for the same directory is
                // looked at.
                localToolProvider.update.collect { detectedLocalUpdate ->
                    processUpdate(detectedLocalUpdate)
                }
            }

            coroutineScope.launch {
                // `collectLatest` restarts on each new version: a new list of available tools starts
                // a new complete scan of the local tools.
                availableToolsFacade.observeAvailableToolsVersion()
                    .collectLatest {
                        localToolProvider.initiateCompleteScan()
                    }
            }

            coroutineScope.launch {
                // Only `true` values (a refresh request) trigger a scan.
                applicationsRefresher
                    .isRefreshing
                    .filter { it }
                    .collect {
                        localToolProvider.initiateCompleteScan()
                    }
            }

            // This collector is separate from the scan collector above, so a new available-tools
            // version both starts a scan and queues Refresh on every machine. The two run
            // concurrently with no ordering between them.
            coroutineScope.launch {
                availableToolsFacade.observeAvailableToolsVersion()
                    .collectLatest {
                        refreshAllTools()
                    }
            }

            // Mapping to a Boolean and then applying distinctUntilChanged turns the status into an
            // edge. Only a change into FinishedSuccessfully refreshes; consecutive successful
            // statuses with no other status between them refresh once.
            coroutineScope.launch {
                applicationsRefresher
                    .status
                    .map { it is ApplicationsRefreshStatus.FinishedSuccessfully }
                    .distinctUntilChanged()
                    .filter { it }
                    .collectLatest {
                        refreshAllTools()
                    }
            }

            // `drop(1)` ignores the value current at subscription. Every later change of the
            // environment descriptor (its tool locations) scans the local tools again, and then
            // refreshes all tools.
            coroutineScope.launch {
                environmentDescriptorProvider
                    .descriptor
                    .drop(1) // skip the current value
                    .collectLatest {
                        localToolProvider.initiateCompleteScan()
                    }
            }

            coroutineScope.launch {
                // Scanning and refreshing use two independent collectors here, so refreshAllTools
                // may run before the results of the new scan arrive.
                environmentDescriptorProvider
                    .descriptor
                    .drop(1) // skip the current value
                    .collectLatest {
                        refreshAllTools()
                    }
            }
        }

        // Transitions of all current state machines, merged into one flow.
        transitions =
            channelFlow<TransitionEvent<State, ChannelEvent>> {
                // The job and the machine are tracked per channel so that each new map can be
                // compared by reference: a replaced machine under the same ID is told apart from
                // the one already being collected.
                val collectorPerChannel = mutableMapOf<ChannelId, Job>()
                val machinePerChannel = mutableMapOf<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>()

                // The launched collectors are children of the channelFlow producer scope, not of
                // this collectLatest block. They therefore keep running when a new map cancels the
                // block, which is why the jobs must be tracked and cancelled by hand.
                _channelState.collectLatest { channelState ->
                    channelState.forEach { (channelId, stateMachine) ->
                        val currentJob = collectorPerChannel[channelId]
                        // An active collector of the same machine is kept, so a machine's
                        // transitions are never collected twice when the map changes. A missing,
                        // finished or replaced one is restarted.
                        if (currentJob?.isActive != true || machinePerChannel[channelId] !== stateMachine) {
                            // The old collector is cancelled before the new one is launched, so at
                            // most one collector per channel ID is forwarding events.
                            currentJob?.cancel()
                            machinePerChannel[channelId] = stateMachine
                            collectorPerChannel[channelId] =
                                launch {
                                    stateMachine.events.collect {
                                        send(it)
                                    }
                                }
                        }
                    }

                    // Stop collecting removed channels.
                    collectorPerChannel
                        .filterKeys { keyChannelId ->
                            keyChannelId !in channelState.keys
                        }.forEach { (channelId, _) ->
                            collectorPerChannel.remove(channelId)?.cancel()
                            machinePerChannel.remove(channelId)
                        }
                }
            }.shareIn(coroutineScope, SharingStarted.Eagerly)

        // Latest channel state per channel; terminal and removed channels are dropped.
        model =
            channelFlow<Pair<ChannelId, ChannelState>> {
                // Unlike transitions, the coroutineScope ties every per-machine collector to the
                // current map. A new map cancels all of them and relaunches them, and each
                // StateFlow then re-sends its current value into the fold.
                _channelState.collectLatest { channelState ->
                    kotlinx.coroutines.coroutineScope {
                        channelState.forEach { (channelId, stateMachine) ->
                            launch {
                                stateMachine.state.collect { state ->
                                    if (state is ChannelState) {
                                        // Other State values are not forwarded, so while a machine
                                        // is in a non-ChannelState state, the model keeps that
                                        // channel's last ChannelState.
                                        send(channelId to state)
                                    }
                                }
                            }
                        }
                    }
                }
            }.runningFold(
                emptyMap<ChannelId, ChannelState>(),
            ) { acc, value ->
                val res = if (value.second is ChannelState.Terminal) acc - value.first else acc + value
                // A Terminal state removes the entry; any other ChannelState adds or replaces it.
                // Example: acc {a: Idle} with (b, Terminal) gives {a}. The removedChannelIds
                // filter runs on every fold, so a removed ID disappears on the next emission from
                // any channel, and its later states are dropped.
                res.filter { !removedChannelIds.containsKey(it.key) }
            }.stateIn(
                coroutineScope, SharingStarted.Eagerly,
                _channelState.value.entries.mapNotNull { (channelId, stateMachine) ->
                    (stateMachine.state.value as? ChannelState)?.let { channelId to it }
                }.toMap(),
            )
    }

    /**
     * Applies one scan result to the map. Removed sends Uninstalled to machines whose directory
     * disappeared. Changed refreshes the known installed tools from the scan and adds detached
     * machines for directories seen for the first time.
     */
    private suspend fun processUpdate(detectedLocalUpdate: DetectedToolUpdate) {
        when (detectedLocalUpdate) {
            is DetectedToolUpdate.Removed -> {
                val removedPaths = detectedLocalUpdate.paths
                _channelState.value.forEach { (_, stateMachine) ->
                    val state = stateMachine.state.value as? ChannelState ?: return@forEach
                    if (state.channel.installationDirectory in removedPaths) {
                        stateMachine.process(ChannelEvent.Uninstalled)
                    }
                }
            }

            is DetectedToolUpdate.Changed -> {
                val detectedLocalTools = detectedLocalUpdate.tools
                // `update` reruns this block if the value changed concurrently, so its events can be
                // produced more than once. The machines made for new directories are kept across
                // reruns and reused, so a rerun does not start a second machine for a directory.
                val createdStateMachines =
                    mutableMapOf<Path, Pair<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>>()
                _channelState.update { model ->
                    // Refresh already known tools with the detected data.
                    model.forEach { (_, existingLocal) ->
                        val state = existingLocal.state.value as? ChannelState ?: return@forEach
                        // Tools are matched by installation directory. When the scan did not
                        // report this directory, detectedLocal is null and the helper receives
                        // that null.
                        val detectedLocal =
                            detectedLocalTools.firstOrNull {
                                state.channel.installationDirectory == it.installationDirectory
                            }
                        val tool = state.tool
                        // Only InstalledTool states are refreshed from detection; other tools held
                        // in a ChannelState are left untouched.
                        if (tool is InstalledTool) {
                            val toolInstance = ToolInstance(state.channel, tool)
                            val updated = toolInstanceHelper.updateToolInstanceFromDetectedAndAvailable(toolInstance, detectedLocal)
                            // An event is sent only when the helper returns a different instance,
                            // so a tool that did not change causes no transition.
                            if (toolInstance != updated) {
                                existingLocal.process(ChannelEvent.ToolInstanceChanged(updated))
                            }
                        }
                    }

                    // Register tools found in directories that are not known yet.
                    val knownInstallationDirectories =
                        model.values.mapNotNull {
                            (it.state.value as? ChannelState)?.channel?.installationDirectory
                        }.toSet()
                    // Directories already held by a machine's ChannelState are skipped, so a
                    // rescan does not duplicate channels. New instances get default backup
                    // options, a generated ID, and Detected as their first event. They are created
                    // detached and returned through the map, because attaching would call update
                    // from inside this update block.
                    val newLocals =
                        detectedLocalTools
                            .filter { it.installationDirectory !in knownInstallationDirectories }
                            .mapNotNull { toolInstanceHelper.createToolInstanceFromDetected(it) }
                            .map { it.copy(channel = it.channel.copy(backupOptions = ChannelBackupOptions())) }
                            .associate { toolInstance ->
                                createdStateMachines.getOrPut(toolInstance.channel.installationDirectory) {
                                    val channelId = generateChannelId(toolInstance.tool.toolId)
                                    channelId to createDetachedToolStateMachine(
                                        channelId,
                                        toolInstance.channel,
                                        toolInstance.tool,
                                        ChannelEvent.Detected,
                                    )
                                }
                            }
                    // The directory of every new machine is passed to addPathToScan. A rerun of
                    // the update block repeats this call for the same directories.
                    newLocals.values.forEach {
                        (it.state.value as? ChannelState)?.let { state ->
                            localToolPathManager.addPathToScan(state.channel.installationDirectory, 0)
                        }
                    }
                    // Map.plus keeps every existing entry. The new keys are built from a random
                    // UUID, so no existing channel is overwritten.
                    model + newLocals
                }
            }

            // Scan start and end carry no tools.
            DetectedToolUpdate.ScanStarted, DetectedToolUpdate.ScanFinished -> Unit
        }
    }

    /**
     * An IllegalStateException from process is logged as a warning and not rethrown; an unknown
     * channel ID does nothing.
     */
    override fun stopToUpdate(channelId: ChannelId, force: Boolean) {
        try {
            _channelState.value[channelId]?.process(ChannelEvent.Request.StopToUpdate(force))
        } catch (t: IllegalStateException) {
            Logger.warn("Cannot stop $channelId: ${t.message}")
        }
    }

    /**
     * Queues Refresh on every machine in the current snapshot, the Toolbox machine included.
     * Machines added after the snapshot is read are not refreshed.
     */
    private fun refreshAllTools() {
        _channelState.value.forEach { (_, stateMachine) ->
            stateMachine.queue(ChannelEvent.Refresh)
        }
    }

    /**
     * Built anew from the current map on every read, so a returned map does not gain channels that
     * are added later.
     */
    override val state: Map<ChannelId, StateFlow<@JvmWildcard State>> get() =
        _channelState.value.map { (channelId, stateMachine) ->
            channelId to stateMachine.state
        }.toMap()

    /**
     * Channels whose machine is not currently in a ChannelState are left out. Each flow's value
     * falls back to the ChannelState captured when this map was built if the machine has since
     * moved to another State. Its emissions are filtered to ChannelState values only.
     */
    override val channelState: Map<ChannelId, StateFlow<@JvmWildcard ChannelState>> get() = buildMap {
        _channelState.value.forEach { (channelId, stateMachine) ->
            val state = stateMachine.state.value as? ChannelState
            if (state != null) {
                put(channelId, DerivedStateFlow(
                    { stateMachine.state.value as? ChannelState ?: state },
                    stateMachine.state.filterIsInstance<ChannelState>(),
                ))
            }
        }
    }

    /**
     * Used for channels created after construction: the machine is added to _channelState. Nothing
     * is returned, so callers identify the channel by the ID they passed in.
     */
    private fun attachToolStateMachine(
        channelId: ChannelId,
        initialState: State,
        initial: ChannelEvent?,
    ) {
        createToolStateMachine(channelId, initialState, initial, true)
    }

    /**
     * The machine starts in ChannelState.Initial with the given channel and tool. It is not added
     * to the map, so the caller has to place it there.
     */
    private fun createDetachedToolStateMachine(
        channelId: ChannelId,
        channel: Channel,
        tool: EphemeralTool,
        initial: ChannelEvent?,
    ): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> =
        createToolStateMachine(channelId, ChannelState.Initial(channel, tool), initial, false)

    /**
     * Preinstalled channels start in Preinstalling and are sent no initial event.
     */
    private fun createDetachedToolStateMachine(
        channelId: ChannelId,
        preinstalledChannel: PreinstalledChannel,
    ): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> =
        createToolStateMachine(channelId, ChannelState.Preinstalling(preinstalledChannel), null, false)

    /**
     * Initialize and configure state machine for a tool.
     */
    private fun createToolStateMachine(
        channelId: ChannelId,
        initialState: State,
        initial: ChannelEvent?,
        attach: Boolean,
    ): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
        // Child scope of the manager's scope whose failures don't affect other channels.
        val channelScope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))

        val stateMachine =
            channelStateMachine(
                initialState,
            )

        // The map entry is added before any of the machine's coroutines are launched, so model and
        // transitions can pick the machine up before it handles its first event.
        if (attach) {
            // Add the new state machine and store back the updated `_channelState`.
            _channelState.update {
                it.plus(channelId to stateMachine)
            }
        }

        channelScope.launch {
            collectChannelStates(channelId, channelScope, this, stateMachine)
        }

        // Send the initial event
        channelScope.launch {
            // The initial event is handled in its own coroutine, so it is not guaranteed to run
            // after the state collector launched just above. A null event sends nothing.
            initial?.let { stateMachine.process(it) }
        }

        // Persist tool instances
        channelScope.launch {
            collectAndSaveToolInstances(channelId, stateMachine)
        }
        return stateMachine
    }

    /**
     * Builds the Toolbox application's own channel from the current settings and the OS
     * integration's installation path. The tool fields come from the running build. Automatic
     * installation is enabled only when self auto-update is allowed and the stored update settings
     * ask for automatic installs.
     */
    private fun createToolboxStateMachine(channelId: ChannelId): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
        // Settings are read once, as a snapshot; later settings changes do not alter this Channel
        // value.
        val storedSettings = settingsManager.settings.value
        val toolboxBinaryPath = osIntegrationManager.installationPath
        Logger.info("Detected toolbox installation at $toolboxBinaryPath")

        return createDetachedToolStateMachine(
            channelId,
            Channel(
                null,
                storedSettings.update.filter,
                toolboxBinaryPath,
                selfAutoUpdateAllowed &&
                        storedSettings.update.installAutomatically,
                ChannelBackupOptions(),
                false,
                emptyList(),
                false,
                ChannelHistory(),
                emptyList(),
            ),
            InstalledTool(
                WellKnownApplications.toolbox,
                "Toolbox",
                null,
                null,
                Build.versionNumber,
                ApplicationMajorVersion("unknown", 0),
                null,
                null,
                Build.buildNumber,
                null,
                null,
                null,
                emptyList(),
                null,
                null,
                null,
                false,
                FileAssociationsSupport(emptySet()),
                AdditionalInstallAction(),
                AdditionalInstallAction(),
                emptyList(),
                emptyList(),
            ),
            ChannelEvent.Refresh,
        )
    }

    /** Collect state of the tool channel. Store it to the disk for further reading and recovering. */
    private suspend fun collectAndSaveToolInstances(
        channelId: ChannelId,
        stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    ) {
        // mapNotNull skips states that carry no tool instance, and distinctUntilChanged skips
        // writing an instance equal to the last one. collectLatest cancels a write still in
        // progress when a newer instance arrives.
        stateMachine.state
            .mapNotNull { it.toToolInstanceOrNull() }
            .distinctUntilChanged()
            .collectLatest {
                try {
                    channelFileHelper.write(channelId, it)
                } catch (e: Exception) {
                    // ensureActive throws when this coroutine was cancelled, for example by
                    // collectLatest or by the scope. A cancelled write is therefore rethrown
                    // instead of being logged as a save failure.
                    currentCoroutineContext().ensureActive()
                    Logger.error(e, "Failed to save channel file for $channelId")
                }
            }
    }

    /**
     * Both install overloads delegate to createInstallingStateMachine. This one passes a version
     * name and the other passes null; a given preconceivedChannelId is wrapped as a ChannelId.
     */
    override fun install(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber,
        source: InstallSource,
        installationDirectory: Path?,
        preconceivedChannelId: String?,
        isUnmanaged: Boolean,
    ): ChannelId =
        createInstallingStateMachine(
            toolId,
            versionName,
            buildNumber,
            source,
            installationDirectory,
            preconceivedChannelId?.let(::ChannelId),
            isUnmanaged,
        )

    override fun install(
        toolId: ToolId,
        buildNumber: BuildNumber,
        source: InstallSource,
        installationDirectory: Path?,
        preconceivedChannelId: String?,
        isUnmanaged: Boolean,
    ): ChannelId =
        createInstallingStateMachine(
            toolId,
            null,
            buildNumber,
            source,
            installationDirectory,
            preconceivedChannelId?.let(::ChannelId),
            isUnmanaged,
        )

    /**
     * The ID is generated before the permission check, so a refused request still returns an ID
     * for which no machine exists.
     */
    override fun sideInstall(
        build: ToolBuild,
        isUnmanaged: Boolean,
    ): ChannelId {
        val channelId = generateChannelId(build.tool.toolId)

        if (!environmentDescriptorProvider.isToolInstallationAllowed()) {
            Logger.warn("Installing tools is prohibited. The request to install ${build.tool} (${build.build.id}) is ignored.")
            return channelId
        }

        // A side install starts from PrepareInstallationWithoutFeed with the build already chosen,
        // and with no initial event.
        attachToolStateMachine(
            channelId, State.PrepareInstallationWithoutFeed(build, isUnmanaged, channelId),
            null,
        )
        return channelId
    }

    /** Start the tool installation process and return the new channel ID. */
    private fun createInstallingStateMachine(
        toolId: ToolId,
        versionName: String?,
        buildNumber: BuildNumber,
        source: InstallSource,
        installationDirectory: Path?,
        preconceivedChannelId: ChannelId?,
        isUnmanaged: Boolean,
    ): ChannelId {
        // A caller-supplied ID is used as is. If a machine with that ID is already in the map,
        // Map.plus in the attach step replaces its entry.
        val channelId = preconceivedChannelId ?: generateChannelId(toolId)

        // When installation is prohibited, the ID is still returned but no machine is created, so
        // model never contains it.
        if (!environmentDescriptorProvider.isToolInstallationAllowed()) {
            Logger.warn("Installing tools is prohibited. The request to install ${toolId.value} ($buildNumber) is ignored.")
            return channelId
        }

        attachToolStateMachine(
            channelId,
            State.PrepareInstallation(toolId, versionName, buildNumber, source, installationDirectory, isUnmanaged, channelId),
            null,
        )
        return channelId
    }

    /** Generate a unique channel ID. */
    @OptIn(ExperimentalUuidApi::class)
    private fun generateChannelId(toolId: ToolId): ChannelId = ChannelId("${toolId.value}-${Uuid.random()}")

    /**
     * updateAll reaches the map through this method for each eligible channel, so this permission
     * check applies there too.
     */
    override fun update(channelId: ChannelId) {
        if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
            Logger.warn("Updating tools is prohibited. The request to update $channelId is ignored.")
            return
        }

        _channelState.value[channelId]?.queue(ChannelEvent.Request.Update(false))
    }

    /**
     * Every update-type request shares the isToolUpdateAllowed check: a prohibited request is
     * logged and dropped, and an unknown channel ID is ignored.
     */
    override fun updateToSkipped(channelId: ChannelId) {
        if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
            Logger.warn("Updating tools is prohibited. The request to update to skipped $channelId is ignored.")
            return
        }

        _channelState.value[channelId]?.queue(ChannelEvent.Request.UpdateToSkipped)
    }

    override fun downgrade(channelId: ChannelId) {
        if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
            Logger.warn("Updating tools is prohibited. The request to downgrade $channelId is ignored.")
            return
        }

        _channelState.value[channelId]?.queue(ChannelEvent.Request.Downgrade)
    }

    override fun updateTo(
        channelId: ChannelId,
        toolBuild: ToolBuild,
    ) {
        if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
            Logger.warn("Updating tools is prohibited. The request to update $channelId to build $toolBuild is ignored.")
            return
        }

        _channelState.value[channelId]?.queue(ChannelEvent.Request.UpdateTo(toolBuild))
    }

    /**
     * Uses the same isToolUninstallationAllowed check that canUninstall reports as NotSupported.
     */
    override fun uninstall(channelId: ChannelId) {
        if (!environmentDescriptorProvider.isToolUninstallationAllowed()) {
            Logger.warn("Uninstalling tools is prohibited. The request to uninstall to skipped $channelId is ignored.")
            return
        }

        _channelState.value[channelId]?.queue(ChannelEvent.Request.Uninstall)
    }

    /**
     * Runs on the IO dispatcher. A channel missing from model, or one whose state yields no tool
     * instance, is reported as Success without asking the uninstaller.
     */
    override suspend fun canUninstall(channelId: ChannelId): UninstallResult = withContext(Dispatchers.IO) {
        if (!environmentDescriptorProvider.isToolUninstallationAllowed()) {
            UninstallResult.NotSupported
        } else {
            model.value[channelId]?.toToolInstanceOrNull()?.let { toolInstance ->
                toolUninstaller.canUninstall(toolInstance)
            } ?: UninstallResult.Success
        }
    }

    /**
     * A failure to create the directory is only logged. The settings are updated either way, so
     * the new directory is stored even if it could not be created.
     */
    override fun changeInstallationDirectory(directory: Path) {
        try {
            fileSystem.createDirectories(directory)
        } catch (e: Exception) {
            Logger.error(e, "Unable to create installation directory $directory")
        }

        settingsManager.updateSettings { settings ->
            settings.withNewInstallDirectoryForTools(directory.toString())
        }
    }

    override fun refresh(channelId: ChannelId) {
        _channelState.value[channelId]?.queue(ChannelEvent.Refresh)
    }

    override fun resetSettings(channelId: ChannelId) {
        _channelState.value[channelId]?.queue(ChannelEvent.Request.ResetSettings)
    }

    /**
     * The build is added to the skipped set only if it is absent. Example: skipped {A} and
     * skipping B gives {A, B}, while skipping A again returns the same Channel and sends no event.
     * A channel waiting in UpdatePending is cancelled afterwards.
     */
    override fun skipUpdate(
        channelId: ChannelId,
        buildNumber: BuildNumber,
    ) {
        changeChannelSettings(channelId) {
            if (buildNumber in updateFilter.skipped) {
                this
            } else {
                copy(
                    updateFilter =
                        updateFilter.copy(
                            skipped = updateFilter.skipped + buildNumber,
                        ),
                )
            }
        }

        if (_channelState.value[channelId]?.state?.value is ChannelState.UpdatePending) {
            cancel(channelId)
        }
    }

    /**
     * Works only on a ChannelState that holds an InstalledTool. The block edits a copy of the
     * Channel, and ToolInstanceChanged is sent only when the result differs from the current
     * instance.
     */
    override fun changeChannelSettings(
        channelId: ChannelId,
        block: Channel.() -> Channel,
    ) {
        val stateMachine = _channelState.value[channelId]

        if (stateMachine == null) {
            Logger.error("Channel with id $channelId not found")
            return
        }

        // A machine not in a ChannelState returns silently, unlike the logged cases around it.
        val oldState = stateMachine.state.value as? ChannelState ?: return
        val oldTool = oldState.tool
        if (oldTool !is InstalledTool) {
            Logger.error("Cannot change settings for not yet installed tool")
            return
        }

        val toolInstance = ToolInstance(oldState.channel, oldTool)

        val newToolInstance =
            toolInstance.copy(
                channel = toolInstance.channel.block(),
            )

        if (newToolInstance != toolInstance) {
            stateMachine.process(ChannelEvent.ToolInstanceChanged(newToolInstance))
        }
    }

    /**
     * Unlike changeChannelSettings, the block is not run here. It is passed unevaluated inside a
     * queued ToolInstanceChangeRequired event.
     */
    override fun changeToolInstance(
        channelId: ChannelId,
        block: ToolInstance.() -> ToolInstance,
    ) {
        val stateMachine = _channelState.value[channelId]

        if (stateMachine == null) {
            Logger.error("Channel with id $channelId not found")
            return
        }

        // The HoldsInstalledTool check is made on the state at call time, and the state may change
        // before the queued event is handled.
        if (stateMachine.state.value !is ChannelState.HoldsInstalledTool) {
            Logger.error("`changeToolInstance` can only be called for installed tool")
            return
        }

        stateMachine.queue(ChannelEvent.ToolInstanceChangeRequired(block))
    }

    /**
     * Queues one ConfigurationRequired per machine in the current snapshot, the Toolbox channel
     * included.
     */
    override fun reconfigureAll(configurator: ToolReconfigurator) {
        _channelState.value.forEach { (_, stateMachine) ->
            stateMachine.queue(ChannelEvent.ConfigurationRequired(configurator))
        }
    }

    override fun reconfigure(channelId: ChannelId, configurator: ToolReconfigurator) {
        _channelState.value[channelId]?.queue(ChannelEvent.ConfigurationRequired(configurator))
    }

    /**
     * The terminator, configurator and build number are passed together in one queued event; an
     * unknown channel ID is ignored.
     */
    override fun reconfigureClosed(
        channelId: ChannelId,
        terminator: ToolTerminator,
        configurator: ToolReconfigurator,
        buildNumber: BuildNumber
    ) {
        _channelState.value[channelId]?.queue(ChannelEvent.ConfigurationOnClosedToolRequired(terminator, configurator, buildNumber))
    }

    /**
     * Reads channelState, so channels not in a ChannelState are skipped, and the Toolbox channel
     * is excluded. A channel qualifies only when it is Idle or UpdatePending and its change
     * options hold an update that is ready to apply. Each qualifying channel goes through
     * update(), which repeats the permission check.
     */
    override fun updateAll() {
        channelState.forEach { (channelId, it) ->
            if (channelId != WellKnownChannelId.toolbox) {
                val status = it.value
                if ((status is ChannelState.Idle || status is ChannelState.UpdatePending) &&
                    status.changeOptions.update != null &&
                    status.changeOptions.isReadyToApply
                ) {
                    update(channelId)
                }
            }
        }
    }

    /** Try to cancel all ongoing actions of the tool. */
    override fun cancel(channelId: ChannelId) {
        // Sent with process rather than queue, and an IllegalStateException is logged instead of
        // thrown. skipUpdate relies on this method to cancel a pending update.
        try {
            _channelState.value[channelId]?.process(ChannelEvent.Request.Cancel)
        } catch (t: IllegalStateException) {
            Logger.warn("Cannot cancel $channelId: ${t.message}")
        }
    }

    /** Send the abandon event to the tool channel. */
    override fun abandon(channelId: ChannelId) {
        // Like cancel, an IllegalStateException from process is logged as a warning; an unknown ID
        // does nothing.
        try {
            _channelState.value[channelId]?.process(ChannelEvent.Abandon)
        } catch (t: IllegalStateException) {
            Logger.warn("Cannot abandon $channelId: ${t.message}")
        }
    }

    /** Keep only the first channel for each installation directory. */
    private fun normalizeModel(model: Map<ChannelId, ToolInstance>): Map<ChannelId, ToolInstance> =
        model.toList()
            .distinctBy { it.second.channel.installationDirectory }
            .toMap()

    /**
     * Searches model, so only channels currently in a ChannelState that are neither terminal nor
     * removed are found. The first match wins when several channels share a path.
     */
    override fun tryFindChannelIdByInstallationPath(installationPath: Path): ChannelId? =
        model.value.entries
            .firstOrNull { (_, state) -> state.channel.installationDirectory == installationPath }
            ?.key
}
