/*
 * Publishes per-channel tool settings as state flows and applies user edits back to the tool
 * manager's channel settings. Two lazily started flows derive from the tool manager's model: one
 * also combines the available-tools version and locked settings to build full ToolSettings for
 * every channel, the other builds only compact settings. getSettings hands out a per-channel view
 * of the full flow, caches it together with its own Job, and on first use starts a single
 * collector that drops entries for channels that disappear. Most setters pass a copy function to
 * changeCurrentChannelSettings, which logs and swallows failures, while VM options actions go
 * through performActionOnVmOptions, which throws when the channel, installation or file is
 * missing.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.shell.model.ShellLauncherChannelExtension
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.shell.model.shellLauncherName
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolOrNull
import com.jetbrains.toolbox.tools.provider.queryToolsOrNull
import com.jetbrains.toolbox.util.getPresentablePath
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Implements ToolSettingsManager on top of the tool manager's model; every coroutine it starts
 * runs in the injected coroutineScope.
 */
class LocalToolSettingsManager(
    private val availableTools: AvailableToolsFacade,
    private val toolManager: ToolManager,
    private val splitModeHelper: IntelliJSplitModeHelper,
    private val lockedSettingsProvider: LockedSettingsProvider,
    private val osIntegrationManager: OSIntegrationManager,
    private val vmOptionsSynchronizer: VmOptionsSynchronizer,
    private val intelliJSettingsUpdater: IntelliJSettingsUpdater,
    private val toolLogsDirectoryProviders: List<ToolLogsDirectoryProvider>,
    private val filesystem: FileSystem,
    private val coroutineScope: CoroutineScope,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) : ToolSettingsManager {

    /**
     * Not started until first awaited. Every emission of model, tools version or locked settings
     * rebuilds settings for all channels. Qualities are loaded for the set of all tool ids in the
     * model, then looked up by this channel's toolId, giving an empty set when the tool was not
     * found. stateIn suspends until the first combined value exists.
     */
    private val allSettingsFlow = coroutineScope.async(start = CoroutineStart.LAZY) {
        combine(
            toolManager.model,
            availableTools.observeAvailableToolsVersion(),
            lockedSettingsProvider.lockedSettings
        ) { model, version, lockedSettings ->
            model.mapValues { (_, state) ->
                loadToolQualities(model.map { it.value.tool.toolId }.toSet(), AvailableToolsVersion.Specific(version))
                    .let { qualities -> state.toToolSettings(qualities[state.tool.toolId].orEmpty(), lockedSettings) }
            }
        }
            .stateIn(coroutineScope)
    }

    /**
     * Also lazy; it reacts only to model changes, so it never waits on the available-tools feed or
     * locked settings.
     */
    private val compactSettings = coroutineScope.async(start = CoroutineStart.LAZY) {
        toolManager.model.map { model ->
            model.mapValues { (_, state) -> state.toCompactToolSettings() }
        }.stateIn(coroutineScope)
    }

    /**
     * One shared per-channel flow, handed out by getSettings; entries are removed by the cleanup
     * collector when the channel leaves the model.
     */
    private val settingsCache = ConcurrentHashMap<ChannelId, StateFlow<ToolSettings?>>()
    /**
     * Parent Job of each cached flow's sharing coroutine; cancelling it stops that channel's flow
     * without touching the rest of the scope.
     */
    private val settingsJobs = ConcurrentHashMap<ChannelId, Job>()
    /**
     * Holds the single cleanup collector once it has been started; it is never reset to null
     * afterwards.
     */
    private val cleanupJob = AtomicReference<Job?>(null)

    override suspend fun getCompactSettings(): StateFlow<Map<ChannelId, CompactToolSettings>> {
        return compactSettings.await()
    }

    /**
     * Lazily starts cleaning up `settingsCache` on model changes.
     */
    private fun ensureCleanupLaunched() {
        // Two callers can both pass this check; the compareAndSet below decides which job runs.
        if (cleanupJob.get() != null) return
        // Created LAZY so that a job losing the race can be cancelled before it has run anything.
        val job = coroutineScope.launch(start = CoroutineStart.LAZY) {
            try {
                val allTheSettings = allSettingsFlow.await()
                // Drops cached flows for channels no longer present in the combined settings map
                // and stops their sharing.
                allTheSettings.collect { allSettings ->
                    settingsCache.keys.retainAll(allSettings.keys)
                    // The keys are copied into a list before removal, and each removed job is
                    // cancelled so its stateIn coroutine stops.
                    settingsJobs.keys.filter { it !in allSettings.keys }.forEach { settingsJobs.remove(it)?.cancel() }
                }
            } catch (e: Exception) {
                // After an exception the collector ends, and because cleanupJob stays set, cleanup
                // is not relaunched by later getSettings calls.
                Logger.warn(e, "Error during settings cache cleanup")
            }
        }
        // Only the job that wins the race is started
        if (cleanupJob.compareAndSet(null, job)) job.start() else job.cancel()
    }

    /**
     * Returns the cached flow when there is one; otherwise builds a per-channel view of
     * allSettingsFlow. It emits null while the channel is absent from the model.
     */
    override suspend fun getSettings(channelId: ChannelId): StateFlow<ToolSettings?> {
        ensureCleanupLaunched()
        // Fast path: check cache first
        settingsCache[channelId]?.let { return it }

        val allSettings = allSettingsFlow.await()
        // Child of the scope's Job, so cancelling the scope also cancels it, while cancelling it
        // alone stops only this channel's flow.
        val flowJob = Job(coroutineScope.coroutineContext[Job])
        // Sharing starts on the first subscriber. The initial value is taken from the current
        // snapshot, so value is correct right away, without waiting for a new emission.
        val newFlow = allSettings
            .map { it[channelId] }
            .stateIn(coroutineScope + flowJob, SharingStarted.Lazily, allSettings.value[channelId])

        // Atomic insert — if another coroutine won the race, use theirs
        val existing = settingsCache.putIfAbsent(channelId, newFlow)
        // Another caller inserted first; cancelling our unused job stops the flow we just built.
        if (existing != null) {
            flowJob.cancel()
            return existing
        }
        // Any job already registered for this channel is cancelled, so each channel keeps at most
        // one job.
        settingsJobs.put(channelId, flowJob)?.cancel()
        return newFlow
    }

    /**
     * Queries the given tool ids at the given tools version and maps each found tool to the set of
     * qualities across its versions; a null query result yields an empty map.
     */
    private suspend fun loadToolQualities(
        toolIds: Set<ToolId>,
        toolsVersion: AvailableToolsVersion,
    ): Map<ToolId, Set<ApplicationQuality>> {
        return availableTools.tools.queryToolsOrNull(ToolPredicate.ByToolId(toolIds), toolsVersion)?.first?.associate {
            it.tool.toolId to it.versions.map { version -> version.version.quality }.toSet()
        }.orEmpty()
    }

    /**
     * True only when getLogs finds a logs directory that exists on disk.
     */
    override suspend fun logsExist(channelId: ChannelId): Boolean {
        return getLogs(channelId) != null
    }

    /**
     * Channel state, then tool instance (null when the state cannot be converted), then the first
     * provider in list order that returns a directory; that directory is kept only if it exists.
     */
    override suspend fun getLogs(channelId: ChannelId): Path? {
        return toolManager.model.value[channelId]
            ?.toToolInstanceOrNull()
            ?.let { toolInstance ->
                toolLogsDirectoryProviders.firstNotNullOfOrNull { it.provideLogsDirectoryFor(toolInstance) }?.takeIf {
                    filesystem.exists(
                        it
                    )
                }
            }
    }

    /**
     * Delegates entirely to the tool manager, unlike the setters below that edit the channel
     * through a copy function.
     */
    override suspend fun resetSettings(channelId: ChannelId) {
        toolManager.resetSettings(channelId)
    }

    /**
     * Changing auto-update also clears the set of skipped updates in the update filter.
     */
    override suspend fun setAutoUpdate(channelId: ChannelId, value: Boolean) {
        changeCurrentChannelSettings(channelId) {
            it.copy(updateFilter = it.updateFilter.copy(skipped = emptySet()), autoUpdate = value)
        }
    }

    override suspend fun setCustomName(channelId: ChannelId, value: String?) {
        changeCurrentChannelSettings(channelId) {
            it.copy(customName = value)
        }
    }

    /**
     * variant is the order of an ApplicationQuality. If no available quality has that order, first
     * throws inside the block, and changeCurrentChannelSettings catches and logs it, so the filter
     * stays unchanged. An unknown channel does nothing.
     */
    override suspend fun setUpdateToOption(channelId: ChannelId, variant: Int) {
        toolManager.model.value[channelId]
            ?.let { tool ->
                val availableQualities = availableTools
                    .tools
                    .queryToolOrNull(ToolPredicate.ByToolId(tool.tool.toolId))
                    ?.versions
                    ?.map { it.version.quality }
                    ?.toSet()
                    .orEmpty()

                // Qualities come from the default tools version, not from a specific version as in
                // allSettingsFlow.
                changeCurrentChannelSettings(channelId) { channel ->
                    channel.copy(
                        updateFilter = channel.updateFilter.copy(quality = availableQualities.first { it.order == variant }),
                    )
                }
            }
    }

    /**
     * Stored in the channel only; nothing here checks the platform.
     */
    override suspend fun setRunAsAdministrator(channelId: ChannelId, value: Boolean) {
        changeCurrentChannelSettings(channelId) {
            it.copy(runAsAdministrator = value)
        }
    }

    /**
     * The channel copy itself is produced by splitModeHelper, which receives the current channel
     * and the requested state.
     */
    override suspend fun setRunInSplitMode(channelId: ChannelId, value: Boolean) {
        changeCurrentChannelSettings(channelId) {
            splitModeHelper.setSplitModeState(it, value)
        }
    }

    /**
     * Pins the update filter to the installed tool's majorVersion when true and clears the pin
     * when false; it returns silently for unknown or not-installed channels.
     */
    override suspend fun setKeepUsingVersionToggle(channelId: ChannelId, value: Boolean) {
        val channelState = toolManager.model.value[channelId] ?: return
        val tool = channelState.tool as? InstalledTool ?: return
        changeCurrentChannelSettings(channelId) {
            it.copy(updateFilter = it.updateFilter.copy(version = if (value) tool.majorVersion else null))
        }
    }

    /**
     * Replaces every ShellLauncherChannelExtension with one holding value.nullIfEmpty, or appends
     * one when there is none, so this call never adds a second one.
     */
    override suspend fun setShellLauncherName(channelId: ChannelId, value: String) {
        changeCurrentChannelSettings(channelId) {
            if (it.extensions.any { extension -> extension is ShellLauncherChannelExtension }) {
                it.copy(extensions = it.extensions.map { extension ->
                    if (extension is ShellLauncherChannelExtension) {
                        ShellLauncherChannelExtension(value.nullIfEmpty)
                    } else {
                        extension
                    }
                })
            } else {
                it.copy(extensions = it.extensions + ShellLauncherChannelExtension(value.nullIfEmpty))
            }
        }
    }

    /**
     * Runs only when the channel is installed and its vmoptions file exists. Settings are applied
     * to the tool first; if applySettings throws, the channel extension is left unchanged.
     */
    override suspend fun setIntelliJSettings(
        channelId: ChannelId,
        useDefaultVmOptions: Boolean,
        xmx: String?,
        ideDirectories: IDEDirectories,
    ) {
        performActionOnVmOptions(channelId) { toolInstance, _ ->
            intelliJSettingsUpdater.applySettings(toolInstance, useDefaultVmOptions, xmx, ideDirectories)
            // Extensions other than IntelliJChannelExtension pass through unchanged; a channel
            // without one records nothing.
            changeCurrentChannelSettings(channelId) { currentChannel ->
                currentChannel.copy(extensions = currentChannel.extensions.map {
                    if (it is IntelliJChannelExtension) {
                        it.copy(
                            defaultVmOptionsLocation = useDefaultVmOptions,
                            xmx = xmx,
                            ideDirectories = ideDirectories
                        )
                    } else {
                        it
                    }
                })
            }
        }
    }

    /**
     * Opens the existing vmoptions file in the OS editor, then asks for the channel to be
     * synchronized with the file.
     */
    override suspend fun editVmOptions(channelId: ChannelId) {
        performActionOnVmOptions(channelId) { _, path ->
            osIntegrationManager.editFile(path)
            vmOptionsSynchronizer.requestSynchronization(channelId)
        }
    }

    /**
     * Catches Throwable, including exceptions thrown by block itself, so callers never see a
     * failed settings change.
     */
    private fun changeCurrentChannelSettings(channelId: ChannelId, block: (Channel) -> Channel) {
        try {
            toolManager.changeChannelSettings(channelId, block)
        } catch (e: Throwable) {
            Logger.warn(e, "Unable to change current channel settings")
        }
    }

    /**
     * Checks run in order: a missing channel or a not-installed tool gives IllegalStateException,
     * a null vmoptionsPath gives VMOptionsMissing, and an absent file gives VMOptionsFileNotFound;
     * action runs only when all checks pass.
     */
    private suspend fun performActionOnVmOptions(
        channelId: ChannelId,
        action: suspend (ToolInstance, Path) -> Unit,
    ) {
        toolManager.model.value[channelId]?.let { meta ->
            (meta.tool as? InstalledTool)?.let { tool ->
                ToolInstance(meta.channel, tool).let { toolInstance ->
                    toolInstance.vmoptionsPath?.let { path ->
                        if (filesystem.exists(path)) {
                            action(toolInstance, path)
                        } else {
                            throw ToolSettingsManager.Companion.VMOptionsError.VMOptionsFileNotFound(path)
                        }
                    } ?: throw ToolSettingsManager.Companion.VMOptionsError.VMOptionsMissing
                }
            } ?: throw IllegalStateException("Tool in $channelId is not installed yet")
        } ?: throw IllegalStateException("Couldn't find meta for $channelId")
    }

    /**
     * Builds the full settings view for one channel from its state, the tool's known qualities and
     * the locked settings.
     */
    private suspend fun ChannelState.toToolSettings(
        qualities: Set<ApplicationQuality>,
        lockedSettings: Collection<LockedSetting>,
    ): ToolSettings {

        val installedTool = this.tool as? InstalledTool
        val installLocation = InstallLocation(
            fullPath = this.channel.installationDirectory,
            displayPath = getPresentablePath(this.channel.installationDirectory.toString())
        )
        // Qualities keyed by order, the same number that update options and setUpdateToOption use.
        val allQualities = qualities.associateBy { it.order }
        // The current filter's order is always included. For example, orders {0,1} with current 1
        // give two options; orders {1} with current 1 give size 1, so no options; orders {0} with
        // current 2 give {0,2}, but 2 has no quality and is dropped, leaving one option.
        val availableQualities = (allQualities.keys + channel.updateFilter.quality.order).let {
            if (it.size > 1) it else emptySet()
        }
        // Auto-update is locked when the locked settings contain InstallToolUpdatesAutomatically;
        // the version toggle is on whenever the update filter holds a version.
        return ToolSettings(
            title = channel.displayNameWithVersion(tool),
            installLocation = installLocation,
            installUpdateAutomatically = LockableValue(
                value = channel.autoUpdate,
                isLocked = lockedSettings.contains(LockedSetting.InstallToolUpdatesAutomatically),
            ),
            customName = channel.customName,
            keepUsingVersionToggle = channel.updateFilter.version != null,
            keepUsingVersionName = installedTool?.majorVersion?.name,
            updateToOptions = availableQualities.sorted()
                .mapNotNull { variant: Int ->
                    allQualities[variant]?.let {
                        UpdateOption(
                            order = variant,
                            text = it.name,
                            description = it.description,
                        )
                    }
                },
            selectedUpdateToOption = channel.updateFilter.quality.order,
            runInSplitMode = splitModeHelper.getSplitModeState(channel, tool),
            intelliJOptions = channel.intellij?.let { options ->
                IntelliJOptions(
                    defaultSettingsLocation = toToolInstanceOrNull()?.let { intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(it) },
                    ideDirectories = options.ideDirectories,
                    useDefaultVmOptions = options.defaultVmOptionsLocation,
                    xmx = options.xmx,
                    defaultXmx = tool.intellijExtension?.defaultXmx ?: "",
                    reasonForNoCustomVmOptions = if (installLocation.fullPath.parent?.let { filesystem.isWritable(it) } == true) {
                        // No message when the parent of the installation directory is writable; a
                        // directory with no parent, or one that is not writable, gets the
                        // translated message.
                        null
                    } else {
                        trl("The specified directory is not writable")
                    }
                )
            },
            shellLauncher = installedTool?.shellLauncher?.let { shellLauncher ->
                ShellLauncherSettings(channel.shellLauncherName, shellLauncher.name)
            },
        )
    }

    /**
     * Computed on every model emission by compactSettings; it reads only the custom name and the
     * split mode state.
     */
    private suspend fun ChannelState.toCompactToolSettings(): CompactToolSettings {
        return CompactToolSettings(
            customName = channel.customName,
            runInSplitMode = splitModeHelper.getSplitModeState(channel, tool),
        )
    }
}
