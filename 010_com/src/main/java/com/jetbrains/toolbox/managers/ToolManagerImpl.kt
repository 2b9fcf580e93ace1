/*
 * Keeps one channel state machine for each tool and one for the app itself, all held in a single
 * MutableStateFlow map. Writers never change that map in place; they replace it through
 * compare-and-set loops. At construction the map is loaded from saved channel files, trimmed to
 * one entry per installation directory, and every machine starts with a Refresh event. Install
 * attaches a new machine, local-disk detections update existing machines or create new ones, and
 * most public requests check environment permissions and then queue an event on the matching
 * machine, ignoring unknown ids. Each machine runs in its own supervisor scope that watches it,
 * sends its first event and saves each distinct tool instance, while init builds the transitions
 * and model flows from the map.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.environment.isToolInstallationAllowed
import com.jetbrains.toolbox.environment.isToolUninstallationAllowed
import com.jetbrains.toolbox.environment.isToolUpdateAllowed
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.util.getApplicationInstallPath
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.withNewInstallDirectoryForTools
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.LicenseAgreementNotAccepted
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.channelStateMachine
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.versionNumber
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Upper bound on numbered directory candidates tried by allocateInstallDirectory: indexes 1
 * through 128 are tried, and then it throws.
 */
const val MAX_TOOL_INSTALL_ATTEMPT = 128

/**
 * autoUpdate is read only in init: when false, none of the watchers for local updates, available
 * tools, update checks or environment changes are launched, but transitions and model are still
 * built.
 */
class ToolManagerImpl(
    private val settingsManager: SettingsManager,
    private val toolUninstaller: ToolUninstaller,
    private val localToolPathManager: LocalToolPathManager,
    private val localToolProvider: LocalToolProvider,
    private val availableTools: StateFlow<AvailableTools>,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val fileSystem: FileSystem,
    private val channelFileHelper: ChannelFileHelper,
    private val toolInstanceHelper: ToolInstanceHelper,
    private val channelStateWorkers: ChannelStateWorkers,
    private val os: OS.Type,
    private val clock: Clock,
    private val applicationsRefresher: ApplicationsRefresher,
    private val coroutineScope: CoroutineScope,
    private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
    autoUpdate: Boolean = true,
) : ToolManager {

    /**
     * Used as a concurrent set (values are Unit); any channel id present here is filtered out of
     * every map the model flow emits.
     */
    private val removedChannelIds = ConcurrentHashMap<ChannelId, Unit>()
    /**
     * Source of truth mapping channel id to state machine, filled by loadModel during
     * construction, which blocks. Every writer replaces the whole map with compareAndSet against
     * the snapshot it read, so concurrent install and detection passes do not drop each other's
     * entries.
     */
    private val _channelState: MutableStateFlow<Map<ChannelId, StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>> =
        MutableStateFlow(loadModel())
    /**
     * Assigned in init and shared eagerly, so transitions are produced from construction on,
     * whether or not anyone collects.
     */
    override val transitions: SharedFlow<TransitionEvent<ChannelState, ChannelEvent>>
    /**
     * Assigned in init; per-channel plain states, with channels in a Terminal state removed.
     */
    override val model: StateFlow<Map<ChannelId, ChannelState>>

    /**
     * Runs inside the _channelState initializer, so it blocks the constructing thread. Machines
     * are created detached because the map they would attach to does not exist yet.
     */
    private fun loadModel(): Map<ChannelId, StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>> {
        // Saved entries are deduplicated by installation directory before anything else, so two
        // saved ids pointing at one directory yield a single machine.
        val storedModel = normalizeModel(
            runBlocking {
                channelFileHelper.readAll()
            })
        runBlocking {
            // Only the ids that survived deduplication are passed on, so the helper's stored set
            // matches the loaded model.
            channelFileHelper.retain(storedModel.keys)
        }

        val model: Map<ChannelId, StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>> =
            storedModel
                .mapValues { (channelId, toolInstance) ->
                    createDetachedToolStateMachine(
                        channelId,
                        toolInstance.channel,
                        toolInstance.tool,
                        ChannelEvent.Refresh
                    )
                }
        // The toolbox machine is added last; Map.plus replaces any saved entry that has the same
        // id.
        return model + (WellKnownChannelId.toolbox to createToolboxStateMachine(WellKnownChannelId.toolbox))
    }

    /**
     * Removed: every machine whose installation directory is among the removed paths processes
     * Uninstalled synchronously, and the map itself is left unchanged. Changed: existing machines
     * are reconciled and new directories get new machines. Any other update kind is ignored.
     */
    private suspend fun processUpdate(detectedLocalUpdate: DetectedToolUpdate) {
        val detectedLocalTools = when (detectedLocalUpdate) {
            is DetectedToolUpdate.Removed -> {
                val removedPaths = detectedLocalUpdate.paths
                _channelState.value.forEach { (_, channelStateMachine) ->
                    if (removedPaths.contains(channelStateMachine.state.value.channel.installationDirectory)) {
                        channelStateMachine.process(ChannelEvent.Uninstalled)
                    }
                }
                return
            }

            is DetectedToolUpdate.Changed -> detectedLocalUpdate.tools
            else -> return
        }

        // Optimistic update loop. If another writer, such as install, replaced the map in the
        // meantime, the whole pass is redone against the new map.
        // State machines for newly detected directories are kept across passes and reused, so a
        // repeated pass does not start a second machine for the same directory.
        val createdStateMachines =
            mutableMapOf<Path, Pair<ChannelId, StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>>()
        while (true) {
            val model = _channelState.value
            val currentAvailableTools = availableTools.value
            val availableToolModel = currentAvailableTools.copy(tools = currentAvailableTools.tools)
            // Only machines holding an InstalledTool are reconciled; a machine whose directory is
            // not among the detections gets null as its detected value. ToolInstanceChanged is
            // processed only when the merged instance differs from the current one, so an
            // unchanged tool produces no event.
            model.forEach { (_, stateMachine) ->
                val state = stateMachine.state.value
                val detectedLocal = detectedLocalTools.firstOrNull {
                    state.channel.installationDirectory == it.installationDirectory
                }
                val stateMachineTool = state.tool
                (stateMachineTool as? InstalledTool)?.let {
                    val existing =
                        ToolInstance(
                            state.channel,
                            it,
                        )
                    val updated =
                        toolInstanceHelper.updateToolInstanceFromDetectedAndAvailable(existing, detectedLocal, availableToolModel)
                    if (existing != updated)
                        stateMachine.process(ChannelEvent.ToolInstanceChanged(updated))
                }
            }
            // Directories already owned by some machine; detections inside them are not treated as
            // new tools.
            val knownTools = model.values.map {
                it.state.value.channel.installationDirectory
            }.toSet()

            // The helper may return null for a detection it cannot turn into a tool instance, and
            // that detection is dropped. Newly found tools start with default backup options.
            val newLocal = detectedLocalTools.filter { !knownTools.contains(it.installationDirectory) }
                .mapNotNull { local ->
                    toolInstanceHelper.createToolInstanceFromDetected(local, availableToolModel)
                }
                .map { toolInstance ->
                    toolInstance.copy(
                        channel = toolInstance.channel.copy(backupOptions = ChannelBackupOptions()),
                    )
                }
                .associate { toolInstance ->
                    createdStateMachines.getOrPut(toolInstance.channel.installationDirectory) {
                        val channelId = generateChannelId(toolInstance.tool.toolId.value)
                        channelId to createDetachedToolStateMachine(
                            channelId,
                            toolInstance.channel,
                            toolInstance.tool,
                            ChannelEvent.Detected
                        )
                    }
                }

            // Registers each newly detected directory with the local path manager, with the same 0
            // argument install uses.
            newLocal.values.forEach { stateMachine ->
                localToolPathManager.addPathToScan(stateMachine.state.value.channel.installationDirectory, 0)
            }

            // New ids contain a random UUID, so adding them cannot overwrite an existing key.
            val nextValue = model + newLocal

            // Succeeds only if the map still equals the snapshot read at the top of this pass;
            // otherwise the loop reruns against the newer map.
            if (_channelState.compareAndSet(model, nextValue)) {
                break
            }
        }
    }

    /**
     * Queues Refresh on every machine, the toolbox one included. A failure on one channel is
     * logged at debug level and does not stop the rest.
     */
    private fun refreshAllTools() {
        _channelState.value.forEach { (channelId, stateMachine) ->
            try {
                stateMachine.queue(ChannelEvent.Refresh)
            } catch (e: Exception) {
                Logger.debug(e, "Cannot refresh channel $channelId: ${e.message}")
            }
        }
    }

    /**
     * Built from the current map on every read, so a map obtained here does not include machines
     * attached later.
     */
    override val channelState: Map<ChannelId, StateFlow<ChannelState>>
        get() = _channelState.value.mapValues { (_, stateMachine) -> stateMachine.state }

    /**
     * Same as the detached variant, but the machine is also inserted into _channelState before its
     * coroutines start.
     */
    private fun attachToolStateMachine(
        channelId: ChannelId,
        channel: Channel,
        tool: EphemeralTool,
        initial: ChannelEvent
    ) {
        createToolStateMachine(channelId, channel, tool, initial, attach = true)
    }

    private fun createDetachedToolStateMachine(
        channelId: ChannelId,
        channel: Channel,
        tool: EphemeralTool,
        initial: ChannelEvent
    ): StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
        return createToolStateMachine(channelId, channel, tool, initial, attach = false)
    }

    /**
     * The channel scope combines the manager's context with a SupervisorJob that is a child of the
     * manager's job. A failure in one channel's coroutines does not cancel other channels or the
     * manager, while cancelling the manager scope cancels them all. The `.job` lookup requires the
     * manager scope to contain a Job.
     */
    private fun createToolStateMachine(
        channelId: ChannelId,
        channel: Channel,
        tool: EphemeralTool,
        initial: ChannelEvent,
        attach: Boolean
    ): StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
        val channelScope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))
        val stateMachine = channelStateMachine(ChannelState.Initial(channel, tool))

        if (attach) {
            // Retries until the new pair is added on top of whatever a concurrent writer stored;
            // an existing entry with the same id is replaced.
            while (true) {
                val prevValue = _channelState.value
                val nextValue = prevValue + (channelId to stateMachine)
                if (_channelState.compareAndSet(prevValue, nextValue)) {
                    break
                }
            }
        }

        // The three coroutines are launched after any attachment, so an attached machine is
        // already in the map when they are started.
        channelScope.launch {
            watchToolStateMachine(stateMachine, channelId, channelScope)
        }

        channelScope.launch {
            sendInitialEvent(stateMachine, initial)
        }

        channelScope.launch {
            collectAndSaveToolInstances(channelId, stateMachine)
        }
        return stateMachine
    }

    /**
     * Builds the app's own channel. The update filter and auto-install flag come from the app's
     * settings, and canUpdate is false.
     */
    private fun createToolboxStateMachine(channelId: ChannelId): StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
        // On Linux, an APPIMAGE value of /opt/apps/Toolbox.AppImage gives /opt/apps as the
        // installation directory. An unset or blank value, or any other OS, falls back to
        // StandardPaths.applicationDir.
        val settings = settingsManager.settings.value
        // When running from an AppImage, the application lives next to the image file
        val appImage = if (os == OS.Type.Linux) System.getenv("APPIMAGE")?.nullIfBlank
            ?.toPath()
            ?.parent
        else null

        return createDetachedToolStateMachine(
            channelId,
            Channel(
                null,
                settings.update.filter,
                appImage ?: StandardPaths.applicationDir,
                settings.update.installAutomatically,
                ChannelBackupOptions(),
                quarantined = false,
                local = false,
                history = ChannelHistory(),
                actions = emptyList()
            ), InstalledTool(
                WellKnownApplications.toolbox,
                "Toolbox",
                Build.icon,
                Build.versionNumber,
                ApplicationMajorVersion("unknown", 0),
                Build.buildNumber,
                null,
                emptyList(),
                installationLocation = null,
                extensionsDirectory = null,
                canUpdate = false,
                FileAssociationsSupport(emptySet()),
                AdditionalInstallAction(),
                AdditionalInstallAction(),
                integrations = emptyList(),
                availableFlavours = emptyList(),
                activeFlavour = null,
            ),
            ChannelEvent.Refresh
        )
    }

    /**
     * Saves only states that convert to a tool instance, skips repeats of an identical instance,
     * and uses collectLatest so a newer instance cancels a write still in progress.
     */
    private suspend fun collectAndSaveToolInstances(
        channelId: ChannelId,
        stateMachine: StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    ) {
        stateMachine.state.mapNotNull { it.toToolInstanceOrNull() }.distinctUntilChanged().collectLatest { toolInstance ->
            try {
                channelFileHelper.write(channelId, toolInstance)
            } catch (e: Exception) {
                // If the failure came from cancellation, ensureActive rethrows it instead of
                // logging it as a save error.
                currentCoroutineContext().ensureActive()
                Logger.error(e, "Failed to save channel file for $channelId")
            }
        }
    }

    /**
     * The id is chosen first, so the caller gets an id even when installation is prohibited and
     * nothing else happens. A license that has not been accepted throws before any state changes.
     */
    override fun install(build: ToolBuild, source: InstallSource, installationDirectory: Path?, preconceivedChannelId: ChannelId?): ChannelId {
        val id = preconceivedChannelId ?: generateChannelId(build.tool.applicationType.value)
        if (!environmentDescriptorProvider.isToolInstallationAllowed()) {
            Logger.warn("Installing tools is prohibited. The request to install ${build.displayName} is ignored.")
            return id
        }

        build.tool.licenseAgreement?.let { if (!licenseAgreementManager.isAccepted(it)) throw LicenseAgreementNotAccepted() }

        // The update filter comes from the stable version known for this application type. A build
        // whose major version is at least the stable one gets no quarantine, while an older build
        // is quarantined at its own major version. If no stable version is known, a default filter
        // is used.
        val updateFilter =
            availableTools.value.tools[build.tool.applicationType]?.stableVersionWithBuilds?.let {
                val quarantine = if (build.version.majorVersion >= it.version.majorVersion) null else build.version.majorVersion
                UpdateFilter(build.tool.applicationType, build.version.quality, quarantine)
            } ?: UpdateFilter()

        // An explicit directory is used as given; only allocated directories are checked against
        // other channels and the disk.
        val path = installationDirectory ?: allocateInstallDirectory(build)

        val settings = settingsManager.settings.value
        val channel = Channel(
            updateFilter = updateFilter,
            installationDirectory = path,
            installAutomatically = settings.tools.updateAllAutomatically,
            backupOptions = ChannelBackupOptions(),
            history = ChannelHistory(initiator = source, firstInteraction = clock.now())
        )
        // The directory is registered for scanning before the machine is attached and starts its
        // Install request.
        localToolPathManager.addPathToScan(channel.installationDirectory, 0)
        attachToolStateMachine(
            id,
            channel,
            InstallingTool(build),
            ChannelEvent.Request.Install(build)
        )
        return id
    }

    /**
     * Returns base/directoryName(os, index) for the first index that is neither owned by a channel
     * nor present on disk. For example, if index 1 exists on disk and index 2 belongs to a
     * channel, index 3 is returned.
     */
    internal fun allocateInstallDirectory(build: ToolBuild): Path {
        val allKnownChannelDirectories = _channelState.value.map {
            it.value.state.value.channel.installationDirectory
        }.toSet()

        val baseDirectory = getApplicationInstallPath(settingsManager.settings.value)
        for (index in 1..MAX_TOOL_INSTALL_ATTEMPT) {
            val path = baseDirectory.resolve(build.directoryName(os, index))
            val notAllocatedForAnotherChannel = !allKnownChannelDirectories.contains(path)

            if (notAllocatedForAnotherChannel && !fileSystem.exists(path))
                return path
        }
        throw IllegalStateException("Cannot find a directory to install ${build.tool.name}")
    }

    /**
     * The prefix is an application or tool id value, and the random UUID keeps ids unique across
     * installs and detections.
     */
    private fun generateChannelId(prefix: String): ChannelId =
        ChannelId("$prefix-${UUID.randomUUID()}")

    /**
     * An id with no machine is silently ignored; the event is queued rather than processed
     * synchronously. The requests below follow the same permission-check-then-queue pattern.
     */
    override fun update(channelId: ChannelId) {
        if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
            Logger.warn("Updating tools is prohibited. The request to update $channelId is ignored.")
            return
        }

        // Request.Update asks the machine to move to the newer build its filter allows.
        _channelState.value[channelId]?.queue(ChannelEvent.Request.Update)
    }

    override fun updateToSkipped(channelId: ChannelId) {
        if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
            Logger.warn("Updating tools is prohibited. The request to update to skipped $channelId is ignored.")
            return
        }

        // Request.UpdateToSkipped targets a build the user had previously skipped.
        _channelState.value[channelId]?.queue(ChannelEvent.Request.UpdateToSkipped)
    }

    override fun downgrade(channelId: ChannelId) {
        if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
            Logger.warn("Updating tools is prohibited. The request to downgrade $channelId is ignored.")
            return
        }

        // Request.Downgrade is governed by the same update permission, not a separate one.
        _channelState.value[channelId]?.queue(ChannelEvent.Request.Downgrade)
    }

    override fun updateTo(channelId: ChannelId, toolBuild: ToolBuild) {
        if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
            Logger.warn("Updating tools is prohibited. The request to update $channelId to build $toolBuild is ignored.")
            return
        }

        // Request.UpdateTo carries the exact build to install.
        _channelState.value[channelId]?.queue(ChannelEvent.Request.UpdateTo(toolBuild))
    }

    override fun uninstall(channelId: ChannelId) {
        if (!environmentDescriptorProvider.isToolUninstallationAllowed()) {
            Logger.warn("Uninstalling tools is prohibited. The request to uninstall to skipped $channelId is ignored.")
            return
        }

        // Only queues the request; the machine performs the removal.
        _channelState.value[channelId]?.queue(ChannelEvent.Request.Uninstall)
    }

    /**
     * Runs in the manager scope's context. Prohibited environments get NotSupported, and a channel
     * missing from the model or without a tool instance yields Success.
     */
    override suspend fun canUninstall(channelId: ChannelId): UninstallResult = withContext(coroutineScope.coroutineContext) {
        if (!environmentDescriptorProvider.isToolUninstallationAllowed()) {
            return@withContext UninstallResult.NotSupported
        }

        return@withContext model.value[channelId]?.toToolInstanceOrNull()?.let { toolInstance ->
            toolUninstaller.canUninstall(toolInstance)
        } ?: UninstallResult.Success
    }

    /**
     * A failure to create the directory is only logged; the settings are updated either way.
     */
    override fun changeInstallationDirectory(directory: Path) {
        try {
            fileSystem.createDirectories(directory)
        } catch (e: Exception) {
            Logger.error(e, "Unable to create installation directory $directory")
        }
        settingsManager.updateSettings {
            it.withNewInstallDirectoryForTools(directory.toString())
        }
    }

    override fun refresh(channelId: ChannelId) {
        // Queues Refresh without any permission check, unlike the change requests above.
        _channelState.value[channelId]?.queue(ChannelEvent.Refresh)
    }

    override fun resetSettings(channelId: ChannelId) {
        // Queues ResetSettings without any permission check.
        _channelState.value[channelId]?.queue(ChannelEvent.Request.ResetSettings)
    }

    /**
     * A build is added to the skipped list only once, so repeated calls do not duplicate it.
     */
    override fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
        changeChannelSettings(channelId) {
            if (it.updateFilter.skipped.contains(buildNumber)) it else it.copy(
                updateFilter = it.updateFilter.copy(skipped = (it.updateFilter.skipped + buildNumber).toMutableList())
            )
        }

        // Read after changeChannelSettings processed its event synchronously. A channel still
        // waiting to apply an update is cancelled, since the pending update may be the build just
        // skipped.
        when (_channelState.value[channelId]?.state?.value) {
            is ChannelState.UpdatePending -> cancelInstallOrUpdate(channelId)
            else -> Unit
        }
    }

    /**
     * Only installed tools can change settings. The new channel is processed synchronously as
     * ToolInstanceChanged, and no event is sent when the block returns an equal channel.
     */
    override fun changeChannelSettings(channelId: ChannelId, block: (Channel) -> Channel) {
        val channelState = _channelState.value[channelId]
        if (channelState == null) {
            Logger.error("Channel with id $channelId not found")
            return
        }

        val stateMachineState = channelState.state.value
        val stateMachineTool = stateMachineState.tool
        if (stateMachineTool !is InstalledTool) {
            Logger.error("Cannot change settings for not yet installed tool")
            return
        }

        val oldToolInstance = ToolInstance(
            stateMachineState.channel,
            stateMachineTool,
        )
        val newToolInstance = oldToolInstance.copy(channel = block(oldToolInstance.channel))
        if (newToolInstance != oldToolInstance) {
            channelState.process(ChannelEvent.ToolInstanceChanged(newToolInstance))
        }
    }

    /**
     * Queues the configurator on every machine, the toolbox machine included.
     */
    override fun reconfigureAll(configurator: ToolReconfigurator) {
        _channelState.value.values.forEach { stateMachine ->
            stateMachine.queue(ChannelEvent.ConfigurationRequired(configurator))
        }
    }

    override fun reconfigure(channelId: ChannelId, configurator: ToolReconfigurator) {
        _channelState.value[channelId]?.queue(ChannelEvent.ConfigurationRequired(configurator))
    }

    /**
     * Skips the app's own channel. It updates only Idle or UpdatePending channels that have an
     * update ready to apply, through update(), so the permission check still applies to each
     * channel.
     */
    override fun updateAll() {
        channelState.forEach { (channelId, stateFlow) ->
            if (channelId == WellKnownChannelId.toolbox) {
                return@forEach
            }
            val statusState = stateFlow.value
            if ((statusState is ChannelState.Idle || statusState is ChannelState.UpdatePending)
                && statusState.changeOptions.update != null
                && statusState.changeOptions.isReadyToApply
            ) {
                update(channelId)
            }
        }
    }

    /**
     * Processed synchronously. An IllegalStateException from the machine is logged as a warning,
     * while other exceptions propagate to the caller.
     */
    override fun cancelInstallOrUpdate(channelId: ChannelId) {
        try {
            _channelState.value[channelId]?.process(ChannelEvent.Request.Cancel)
        } catch (t: IllegalStateException) {
            Logger.warn("Cannot cancel $channelId: ${t.message}")
        }
    }

    /**
     * distinctBy keeps the first entry in iteration order for each directory. If ids A and B both
     * point at /tools/a, only whichever comes first survives.
     */
    private fun normalizeModel(model: Map<ChannelId, ToolInstance>): Map<ChannelId, ToolInstance> {
        return model.toList().distinctBy { (_, toolInstance) ->
            toolInstance.channel.installationDirectory
        }.toMap()
    }

    /**
     * Runs after the property initializers, so _channelState is already loaded. Each watcher runs
     * as its own coroutine in the manager scope, and the named handlers receive the manager
     * itself.
     */
    init {
        if (autoUpdate) {
            coroutineScope.launch {
                localToolProvider.update.collect { processUpdate(it) }
            }

            coroutineScope.launch {
                availableTools.collectLatest(availableToolsChanged(this@ToolManagerImpl))
            }

            coroutineScope.launch {
                // Only true values pass the filter, so the handler runs when checking starts and
                // not when it ends.
                applicationsRefresher.checkingForUpdates
                    .filter { it }
                    .collectLatest(checkingForUpdatesChanged(this@ToolManagerImpl))
            }

            coroutineScope.launch {
                availableTools.collectLatest(availableToolsUpdated(this@ToolManagerImpl))
            }

            coroutineScope.launch {
                applicationsRefresher.checkingForUpdates
                    .filter { it }
                    .collectLatest(checkingForUpdatesUpdated(this@ToolManagerImpl))
            }

            coroutineScope.launch {
                // drop(1) skips the first distinct descriptor, so the handlers react only to later
                // changes.
                environmentDescriptorProvider.descriptor
                    .descriptorChanges()
                    .distinctUntilChanged()
                    .drop(1)
                    .collectLatest(descriptorChangedHandler(this@ToolManagerImpl))
            }

            coroutineScope.launch {
                environmentDescriptorProvider.descriptor
                    .descriptorChanges()
                    .distinctUntilChanged()
                    .drop(1)
                    .collectLatest(descriptorUpdatedHandler(this@ToolManagerImpl))
            }
        }

        // One contextPerChannel map lives as long as the single eager collection. collectLatest
        // cancels the previous handler run whenever the machine map is replaced.
        transitions = channelFlow {
            val contextPerChannel = mutableMapOf<ChannelId, CoroutineContext>()
            _channelState.collectLatest(transitionsHandler(contextPerChannel, this@ToolManagerImpl, this))
        }.shareIn(coroutineScope, SharingStarted.Eagerly)

        // The handler emits (id, state) pairs, and runningFold accumulates them: a Terminal state
        // removes its id and any other state adds or replaces it. After each step, ids in
        // removedChannelIds are filtered out, and the starting value is a snapshot of every
        // machine's current state.
        model = channelFlow {
            _channelState.collectLatest(modelHandler(this))
        }.runningFold(mapOf()) { models, (id, channelState) ->
            val newModels = if (channelState is ChannelState.Terminal) {
                models - id
            } else {
                models + (id to channelState)
            }
            newModels.filterNot {
                removedChannelIds.containsKey(it.key)
            }
        }.stateIn(
            coroutineScope,
            SharingStarted.Eagerly,
            _channelState.value.mapValues { (_, stateMachine) -> stateMachine.state.value }
        )
    }
}
