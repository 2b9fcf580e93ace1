/*
 * Exposes and edits per-channel tool settings. It reads the tool manager's channel model, the
 * catalogue of available tool versions and the locked-settings list, and writes every change back
 * through the tool manager. Read methods derive new state flows from these sources, so a settings
 * view recomputes whenever any source changes. Each setter routes its copy-transform through
 * changeCurrentChannelSettings, which logs failures instead of throwing them. VM-options actions
 * first pass performActionOnVmOptions, which requires a known channel, an installed tool and an
 * existing vmoptions file before the action runs.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.filterNotNullValues
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.fleet.FleetDirectoriesPathResolver
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.plugins.intelliJConfigDirectory
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.shell.model.ShellLauncherChannelExtension
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.shell.model.shellLauncherName
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.util.getPresentablePath
import okio.FileSystem
import okio.Path
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * Implements [ToolSettingsManager] and works with local state directly.
 */
class LocalToolSettingsManager(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val splitModeHelper: IntelliJSplitModeHelper,
    private val lockedSettingsProvider: LockedSettingsProvider,
    private val osIntegrationManager: OSIntegrationManager,
    private val vmOptionsSynchronizer: VmOptionsSynchronizer,
    private val intelliJSettingsUpdater: IntelliJSettingsUpdater,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val fleetDirectoriesPathResolver: FleetDirectoriesPathResolver,
    private val filesystem: FileSystem,
) : ToolSettingsManager {
    /**
     * Converts every channel in the model to its compact form and drops entries whose conversion
     * yields null, keeping the result keyed by channel id.
     */
    override suspend fun getCompactSettings(): StateFlow<Map<ChannelId, CompactToolSettings>> =
        toolManager.model.mapState { model ->
            model.mapValues {
                it.value.toCompactToolSettings()
            }.filterNotNullValues()
        }

    override suspend fun getSettings(
        channelId: ChannelId,
    ): StateFlow<ToolSettings?> {
        // Emits null while the channel is absent from the model, and recomputes whenever the
        // model, the available tools or the locked settings change.
        return combineStates(
            toolManager.model,
            availableTools,
            lockedSettingsProvider.lockedSettings,
        ) { allSettings, availableToolModel, lockedSettings ->
            allSettings[channelId]?.toToolSettings(availableToolModel, lockedSettings)
        }
    }

    /**
     * Logs count as existing only when getLogs resolves a directory that is present on disk.
     */
    override suspend fun logsExist(channelId: ChannelId): Boolean {
        val logs = getLogs(channelId)
        return logs != null
    }

    override suspend fun getLogs(channelId: ChannelId): Path? {
        // Returns null at each step that can't proceed: unknown channel, a state that can't become
        // a ToolInstance, a resolver giving no path, or a path not on disk.
        val channelState = toolManager.model.value[channelId] ?: return null
        val tool = channelState.toToolInstanceOrNull() ?: return null
        // Fleet logs use their own directory layout; every other tool id goes through the IntelliJ
        // resolver.
        val directoryPath = (if (tool.tool.toolId == WellKnownApplications.fleet) {
            fleetDirectoriesPathResolver.resolveLogsDirectoryPath(tool)
        } else {
            intellijDirectoriesPathResolver.resolveLogsDirectoryPath(tool)
        }) ?: return null

        return if (filesystem.exists(directoryPath)) directoryPath else null
    }

    /**
     * Delegates straight to the tool manager, so failures reach the caller instead of being logged
     * as in the setters below.
     */
    override suspend fun resetSettings(channelId: ChannelId) {
        toolManager.resetSettings(channelId)
    }

    override suspend fun setAutoUpdate(channelId: ChannelId, value: Boolean) {
        changeCurrentChannelSettings(channelId) {
            it.copy(autoUpdate = value)
        }
    }

    override suspend fun setCustomName(channelId: ChannelId, value: String?) {
        changeCurrentChannelSettings(channelId) {
            it.copy(customName = value)
        }
    }

    /**
     * The variant is a quality order value, the same number that getSettings hands out as an
     * option's orderingOption.
     */
    override suspend fun setUpdateToOption(channelId: ChannelId, variant: Int) {
        val allTools = availableTools.value.tools
        val channelState = toolManager.model.value[channelId] ?: return
        val tool = channelState.tool

        val toolWithVersions = allTools[tool.toolId]
        // Collects the quality of every known version of this tool; a tool missing from the
        // catalogue gives an empty list.
        val availableQualities = toolWithVersions?.versions?.map { it.version.quality } ?: emptyList()
        // Picking a quality also clears skipUpdate, so a previously skipped update is offered
        // again.
        changeCurrentChannelSettings(channelId) {
            it.copy(
                updateFilter = it.updateFilter.copy(
                    quality = availableQualities.first {
                        // first throws when no available quality has this order, for example
                        // variant 3 when only orders 1 and 2 exist.
                        it.order == variant
                    },
                ),
                skipUpdate = false,
            )
        }
    }

    override suspend fun setRunAsAdministrator(channelId: ChannelId, value: Boolean) {
        changeCurrentChannelSettings(channelId) {
            it.copy(runAsAdministrator = value)
        }
    }

    override suspend fun setRunInSplitMode(channelId: ChannelId, value: Boolean) {
        changeCurrentChannelSettings(channelId) {
            // The helper returns the whole updated channel, which replaces the current one.
            splitModeHelper.setSplitModeState(it, value)
        }
    }

    override suspend fun setKeepUsingVersionToggle(channelId: ChannelId, value: Boolean) {
        val channelState = toolManager.model.value[channelId] ?: return
        val tool = channelState.tool

        // Only an installed tool has a major version to pin, so unknown channels and uninstalled
        // tools return without any change.
        if (tool !is InstalledTool) return

        // Checking stores the installed major version in the update filter; unchecking stores
        // null, which getSettings reads back as the toggle being off.
        changeCurrentChannelSettings(channelId) { channel ->
            channel.copy(
                updateFilter = channel.updateFilter.copy(
                    version = if (value) {
                        // when checked, we use the current major version of the tool
                        tool.majorVersion
                    } else null,
                ),
            )
        }
    }

    override suspend fun setShellLauncherName(channelId: ChannelId, value: String) {
        changeCurrentChannelSettings(channelId) {
            // An existing shell-launcher extension is replaced rather than duplicated; every
            // matching extension gets the same new name.
            if (it.extensions.any { ext -> ext is ShellLauncherChannelExtension }) {
                it.copy(
                    extensions = it.extensions.map { ext ->
                        if (ext is ShellLauncherChannelExtension)
                            ShellLauncherChannelExtension(launcherName = value.nullIfEmpty)
                        else
                            ext
                    },
                )
            } else {
                // Without such an extension, a new one is appended to the channel's extensions.
                it.copy(
                    extensions = it.extensions + ShellLauncherChannelExtension(launcherName = value.nullIfEmpty),
                )
            }
        }
    }

    /**
     * Applies the settings to the tool first, then mirrors them into the channel so getSettings
     * reports them; it throws if the vmoptions checks fail.
     */
    override suspend fun setIntelliJSettings(
        channelId: ChannelId,
        useDefaultVmOptions: Boolean,
        xmx: String?,
        dataLocation: Path?
    ) = performActionOnVmOptions(channelId) { toolInstance, _ ->
        intelliJSettingsUpdater.applySettings(toolInstance, useDefaultVmOptions, xmx, dataLocation)

        // Only IntelliJ extensions change, so a channel without one keeps its extensions and the
        // new values are not recorded on it.
        changeCurrentChannelSettings(channelId) { channel ->
            channel.copy(
                extensions = channel.extensions.map { ext ->
                    if (ext is IntelliJChannelExtension) {
                        ext.copy(
                            defaultVmOptionsLocation = useDefaultVmOptions,
                            xmx = xmx,
                            dataLocation = dataLocation,
                        )
                    } else {
                        ext
                    }
                }
            )
        }
    }

    override suspend fun editVmOptions(channelId: ChannelId) {
        // Opens the vmoptions file in an editor through OS integration, then asks the synchronizer
        // to pick up the change for this channel.
        performActionOnVmOptions(channelId) { _, vmoptionsPath ->
            osIntegrationManager.editFile(vmoptionsPath)
            vmOptionsSynchronizer.requestSynchronization(channelId)
        }
    }

    /**
     * Catches Throwable, so any failure from the tool manager or the block becomes a logged
     * warning and the setter returns normally.
     */
    private fun changeCurrentChannelSettings(channelId: ChannelId, block: (Channel) -> Channel) {
        try {
            toolManager.changeChannelSettings(channelId, block)
        } catch (e: Throwable) {
            Logger.warn(e, "Unable to change current channel settings")
        }
    }

    /**
     * Failures here throw instead of being logged: error gives IllegalStateException for an
     * unknown channel or an uninstalled tool, and VMOptionsError covers a missing path or file.
     */
    private suspend fun performActionOnVmOptions(
        channelId: ChannelId,
        action: suspend (ToolInstance, Path) -> Unit,
    ) {
        val channelState = toolManager.model.value[channelId]
            ?: error("Couldn't find meta for $channelId")

        val installedTool = channelState.tool as? InstalledTool
            ?: error("Tool in $channelId is not installed yet")

        // The path and the action both need the channel paired with its installed tool.
        val toolInstance = ToolInstance(channelState.channel, installedTool)
        val vmoptionsPath = toolInstance.vmoptionsPath
            ?: throw ToolSettingsManager.Companion.VMOptionsError.VMOptionsMissing

        if (!filesystem.exists(vmoptionsPath)) {
            throw ToolSettingsManager.Companion.VMOptionsError.VMOptionsFileNotFound(vmoptionsPath)
        }

        action(toolInstance, vmoptionsPath)
    }

    private fun ChannelState.toToolSettings(
        availableToolModel: AvailableTools,
        lockedSettings: Collection<LockedSetting>,
    ): ToolSettings {
        val installedTool = tool as? InstalledTool
        val installLocation = InstallLocation(
            fullPath = channel.installationDirectory,
            displayPath = channel.installationDirectory.getPresentablePath(),
        )

        // A tool unknown to the catalogue gets no versions and so no update qualities.
        val availableVersions = availableToolModel.tools[tool.toolId]?.versions ?: emptyList()

        // Keyed by order; when several versions share an order, associateBy keeps the last one.
        val qualities =
            availableVersions.map { it.version.quality }.associateBy { it.order }
        val updateToVariant = channel.updateFilter.quality.order
        // Adds the channel's current order so the selection is represented; options appear only
        // when at least two distinct orders exist, e.g. available {2} with current 2 gives {2},
        // size 1, hence no options.
        val availableUpdateVariant = (qualities.keys + updateToVariant).let {
            if (it.size > 1) it else emptySet()
        }
        val lastIndex = availableUpdateVariant.size - 1
        // Sorted ascending, so the highest order gets isSafer; an order missing from qualities is
        // dropped, e.g. available {1,2} with current 3 gives lastIndex 2 and no option marked
        // isSafer.
        val updateToOptions = availableUpdateVariant.sorted().mapIndexedNotNull { index, order ->
            qualities[order]?.run {
                UpdateOption(
                    orderingOption = order,
                    name = name,
                    description = description,
                    isSafer = index == lastIndex,
                    hasBetterVersions = this.avoidBetterQualities,
                )
            }
        }
        // Shell script info exists only for installed tools that have a shell launcher.
        val shellScript = if (installedTool != null) {
            installedTool.shellLauncher?.run {
                ShellScript(
                    channel.shellLauncherName,
                    displayName = name,
                )
            }
        } else {
            null
        }

        // IntelliJ options are built only when the channel carries an IntelliJ extension.
        val options = channel.intellij?.let { intelliJChannelExtension ->
            val configDir = installedTool?.intelliJConfigDirectory
            val useDefaultVmOptionsLocation = intelliJChannelExtension.defaultVmOptionsLocation
            val xmx = intelliJChannelExtension.xmx
            // Writability is checked on the install directory's parent; a path with no parent
            // counts as not writable.
            val isParentWritable = installLocation.fullPath.parent?.let { filesystem.isWritable(it) } ?: false

            // minXmx falls back to an empty string when the tool defines no default.
            IntelliJOptions(
                configDir = configDir,
                dataLocation = intelliJChannelExtension.dataLocation,
                useDefaultVmOptionsLocation = useDefaultVmOptionsLocation,
                enteredXmx = xmx,
                minXmx = tool.intellijExtension?.defaultXmx ?: "",
                locationError = if (!isParentWritable) {
                    trl("The specified directory is not writable")
                } else {
                    null
                },
            )
        }

        // autoUpdate is shown as locked when the locked settings contain
        // InstallToolUpdatesAutomatically.
        return ToolSettings(
            displayName = channel.displayNameWithVersion(tool),
            autoUpdate = LockableValue(
                value = channel.autoUpdate,
                isLocked = lockedSettings.contains(LockedSetting.InstallToolUpdatesAutomatically),
            ),
            customName = channel.customName,
            updateToOptions = updateToOptions,
            updateToVariant = updateToVariant,
            keepUsingVersionToggle = channel.updateFilter.version != null,
            majorVersion = installedTool?.majorVersion?.name,
            installLocation = installLocation,
            runInSplitModeState = splitModeHelper.getSplitModeState(channel, tool),
            intelliJOptions = options,
            shellScript = shellScript,
        )
    }

    /**
     * Carries only the custom name and the split-mode state, so it needs no catalogue or locked
     * settings.
     */
    private fun ChannelState.toCompactToolSettings(): CompactToolSettings? {
        return CompactToolSettings(
            customName = channel.customName,
            runInSplitModeState = splitModeHelper.getSplitModeState(channel, tool),
        )
    }
}
