/*
 * Backs the settings and about screens of one installed tool channel, identified by channelId. It
 * combines the translations, the available-tools catalogue and the tool manager's model into one
 * StateFlow of view state. User edits flow back the other way as Channel-copy lambdas passed to
 * ToolManager.changeChannelSettings. Update, uninstall and reset actions go straight to
 * ToolManager, while vmoptions and log actions go through the OS integration manager and report
 * problems as snackbars. Building the state requires the channel to exist and to hold an
 * InstalledTool; otherwise the combination throws.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.plugins.getIntelliJConfigDirectory
import com.jetbrains.toolbox.intellij.plugins.getIntelliJLogDirectory
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.shell.model.ShellLauncherChannelExtension
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.shell.model.shellLauncherName
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.util.getPresentablePath
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Every lookup and every ToolManager call is keyed by channelId, so one instance serves exactly
 * one channel.
 */
class InstalledToolMetaViewModel private constructor(
    private val channelId: ChannelId,
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val vmOptionsSynchronizer: VmOptionsSynchronizer,
    private val i18n: StateFlow<I18n>,
    private val filesystem: FileSystem,
    private val coroutineScope: CoroutineScope,
) {
    fun onInstallUpdatesAutomatically(value: Boolean) {
        changeCurrentChannelSettings { copy(autoUpdate = value) }
    }

    /**
     * The value is a quality order, not an index into the option list. It picks the quality with
     * that order from the tool's available versions. first throws if no quality has that order,
     * including when the catalogue has no versions. If the channel is missing from the model, the
     * call returns without changing anything.
     */
    fun onSelectedUpdateToOption(value: Int) {
        val channelState = toolManager.model.value[channelId] ?: return
        val availableQualities =
            availableTools.value.tools[channelState.tool.toolId]?.versions?.map { it.version.quality }
                ?: emptyList()
        // Clearing useDefaultUpdateFilter makes the explicit choice take effect instead of the
        // default filter.
        changeCurrentChannelSettings {
            copy(
                updateFilter = updateFilter.copy(quality = availableQualities.first { it.order == value }),
                useDefaultUpdateFilter = false
            )
        }
    }

    fun onCustomNameChanged(value: String?) {
        changeCurrentChannelSettings {
            copy(customName = value)
        }
    }

    fun onRunAsAdministratorValueChanged(value: Boolean) {
        changeCurrentChannelSettings {
            copy(runAsAdministrator = value)
        }
    }

    fun onShellScriptNameChanged(value: String) {
        changeCurrentChannelSettings {
            // If the channel already has a shell launcher extension it is replaced; otherwise one
            // is appended. An empty name is stored as null in both branches.
            copy(extensions = if (this.extensions.any { it is ShellLauncherChannelExtension }) extensions.map {
                if (it is ShellLauncherChannelExtension) {
                    ShellLauncherChannelExtension(shellScriptLauncherName = value.ifEmpty { null })
                } else {
                    it
                }
            } else {
                extensions + ShellLauncherChannelExtension(shellScriptLauncherName = value.ifEmpty { null })
            })
        }
    }

    /**
     * Only IntelliJ extensions are rewritten, so a channel without one is left as it was. An empty
     * data location becomes null rather than an empty path.
     */
    fun onIntellijSettingsChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
        changeCurrentChannelSettings {
            copy(extensions = extensions.map { ext ->
                when (ext) {
                    is IntelliJChannelExtension -> ext.copy(
                        useDefaultVmOptions = value.useDefaultVmOptions,
                        xmx = value.xmx,
                        dataLocation = value.dataLocation.ifEmpty { null }?.let { it.toPath() }
                    )

                    else -> ext
                }
            })
        }
    }

    /**
     * When the value is true, updates are pinned to the installed tool's current major version;
     * when false, the pin is cleared. Tools that are not installed are ignored.
     */
    fun onKeepUsingVersionToggle(value: Boolean) {
        val toolState = toolManager.model.value[channelId]?.tool
        if (toolState !is InstalledTool) return
        changeCurrentChannelSettings {
            copy(updateFilter = updateFilter.copy(version = if (value) toolState.majorVersion else null))
        }
    }

    /**
     * The state is rebuilt from the latest values of all three sources. Every other read of
     * state.value, such as in skipUpdate, sees the result of this mapping.
     */
    val state: StateFlow<InstalledToolMetaViewState> =
        combineStates(i18n, availableTools, toolManager.model) { i18nValue, availableToolsValue, model ->
            val channelState = model.getOrThrow(channelId)
            val channel = channelState.channel
            // The mapping throws here when the channel holds a tool that is not installed.
            val tool = channelState.tool as? InstalledTool
                ?: throw IllegalStateException("Tool in $channelId is not installed yet")
            val buildNumber = tool.buildNumber
            val availableToolWithVersions = availableToolsValue.tools[tool.toolId]
            val availableTool = availableToolWithVersions?.tool
            val versions = availableToolWithVersions?.versions ?: emptyList()
            // The build is matched by id across all versions, and the version by name. Later, the
            // what's-new text prefers the build's text and falls back to the version's.
            val availableBuild = versions.flatMap { it.builds }.firstOrNull { it.id == buildNumber }
            val availableVersion = versions.firstOrNull { it.version.name == tool.versionName }?.version
            val availableQualities = versions.map { it.version.quality }
            val currentQuality = channel.updateFilter.quality
            // The set holds the distinct quality orders from the catalogue plus the currently
            // selected one. For example, available orders 1 and 2 with current 2 give {1, 2},
            // which is two options.
            val qualitiesVisibility =
                (availableQualities + currentQuality).map { it.order }.toSet().toMutableSet()
            // A single option leaves nothing to choose, so no options are offered
            if (qualitiesVisibility.size <= 1) {
                // If, for example, only order 2 exists, the set is emptied and no update options
                // are built.
                qualitiesVisibility.clear()
            }
            val intellijExtension = channel.intellij

            val installationDirectory = channel.installationDirectory
            val autoUpdate = channel.autoUpdate
            // Options are listed in ascending order. The last flag is set on the entry whose index
            // equals the set size minus one. A visible order with no matching catalogue quality
            // yields no entry.
            val availableUpgradeToOptions =
                qualitiesVisibility.sorted().mapIndexedNotNull { index, order ->
                    availableQualities.firstOrNull { it.order == order }?.let {
                        InstalledToolSettingsViewState.UpdateOption(
                            order,
                            i18nValue.tr(it.name),
                            i18nValue.tr(it.description),
                            index == qualitiesVisibility.size - 1
                        )
                    }
                }
            val upgradeToOption = channel.updateFilter.quality.order
            // A non-null version in the update filter means updates are pinned to a major version.
            val isKeepingCurrentMajorVersion = channel.updateFilter.version != null
            // Holds the major version name offered for pinning; null when the tool has no major
            // version.
            val canKeepCurrentMajorVersion = tool.majorVersion?.name

            // The heading uses the custom name when set. Otherwise it uses the catalogue name, or
            // the tool id, followed by the version name, as in "Name 2024.1".
            InstalledToolMetaViewState(
                channelId = channelId,
                toolId = tool.toolId,
                buildNumber = buildNumber,
                settings = InstalledToolSettingsViewState(
                    channelId = channelId,
                    showAutoUpdateToggle = autoUpdate,
                    availableUpdateToOptions = availableUpgradeToOptions,
                    selectedUpdateToOption = upgradeToOption,
                    isKeepingCurrentMajorVersion = isKeepingCurrentMajorVersion,
                    canKeepCurrentMajorVersion = canKeepCurrentMajorVersion,
                    configuration = InstalledToolSettingsViewState.ConfigurationSection(
                        customName = channel.customName,
                        installationDirectoryPath = installationDirectory.toString(),
                        showablePath = getPresentablePath(installationDirectory.toFile()),
                        runAsAdministrator = channel.runAsAdministrator,
                        intellijSettings = intellijExtension?.let {
                            // The display name is the tool name followed by the major version
                            // name, or just the tool name when there is no major version.
                            InstalledToolSettingsViewState.IntelliJSettings(
                                intellijName = tool.majorVersion?.name?.let { "${tool.toolName} $it" } ?: tool.toolName,
                                configDirectory = tool.getIntelliJConfigDirectory()?.toString() ?: "",
                                defaultVmOptionsLocation = intellijExtension.defaultVmOptionsLocation,
                                xmx = intellijExtension.xmx,
                                defaultXmx = tool.intellijExtension?.defaultXmx ?: "",
                                dataLocation = intellijExtension.dataLocation?.toString() ?: "",
                                dataLocationWarningText = if (installationDirectory.parent?.let { filesystem.isWritable(it) } == true) {
                                    // The warning is omitted only when the installation directory
                                    // has a parent and that parent is writable. A directory
                                    // without a parent also gets the warning.
                                    null
                                } else {
                                    i18nValue.tr("The specified directory is not writable")
                                }
                            )
                        },
                        displayName = channel.displayNameWithoutVersion(tool),
                        shellLauncherSection = tool.getShellLauncher()?.let {
                            // This section exists only when the tool has a shell launcher. It
                            // shows the channel's configured launcher name next to the launcher's
                            // file name.
                            InstalledToolSettingsViewState.ShellScript(
                                shellLauncherName = channel.getShellLauncherName(),
                                shellLauncherPath = it.name
                            )
                        }
                    )
                ),
                about = InstalledToolAboutViewState(
                    toolId = tool.toolId,
                    channelId = channelId,
                    toolName = availableTool?.name ?: tool.toolId,
                    toolIcon = tool.icon,
                    majorVersion = tool.versionName,
                    buildNumber = buildNumber,
                    additionalLinks = availableTool?.productOverview?.additionalLinks?.map {
                        // Each catalogue link is converted with this tool's id and the current
                        // translations; with no catalogue entry, the list is empty.
                        it.toToolLink(
                            tool.toolId,
                            i18nValue
                        )
                    } ?: emptyList(),
                    hasAvailableVersions = versions.isNotEmpty(),
                    whatsNewInTool = InstalledToolViewState.WhatsNewInToolViewState(
                        toolId = tool.toolId,
                        toolName = availableTool?.name ?: tool.toolId,
                        channelId = channelId,
                        buildNumber = buildNumber,
                        majorVersion = tool.versionName,
                        whatsNew = availableBuild?.whatsNew ?: availableVersion?.whatsNew,
                        update = channelState.changeOptions.update?.build?.let {
                            // An update item appears only when the channel's change options carry
                            // an update with a build.
                            InstalledToolViewState.UpdateItem.from(
                                it
                            )
                        }),
                    intelliJProperties = availableTools.value.get(tool.toolId, tool.versionName, buildNumber)?.tool?.intelliJProperties,
                ),
                toolName = channel.customName ?: "${availableTool?.name ?: tool.toolId} ${tool.versionName}",
                updateContextViewState = channelState,
            )
        }

    /**
     * It throws if the channel is missing or its tool is not installed. A missing path and a path
     * that does not exist each show their own snackbar and stop there. Otherwise the file is
     * opened in an editor, and then synchronization is requested for this channel.
     */
    suspend fun openVmOptions() {
        val toolState = toolManager.model.value[channelId] ?: error("Couldn't find meta for $channelId")
        val tool = toolState.tool as? InstalledTool
            ?: throw IllegalStateException("Tool in $channelId is not installed yet")

        val pathToVmOptions = getVmoptionsPath(ToolInstance(toolState.channel, tool))
        if (pathToVmOptions == null) {
            snackbarManager.showSnackbar(
                snackbarManager.inAppNotification(
                    i18n.value.tr("VMOptions file not found")
                )
            )
            return
        }

        if (!filesystem.exists(pathToVmOptions)) {
            snackbarManager.showSnackbar(
                snackbarManager.inAppNotification(
                    i18n.value.tr("File {{path}} doesn't exist", "path" to pathToVmOptions.toString())
                )
            )
            return
        }
        osIntegrationManager.editFile(pathToVmOptions.toString())
        vmOptionsSynchronizer.requestSynchronization(channelId)
    }

    /**
     * Resetting is left entirely to ToolManager for this channel.
     */
    fun resetAllSettings() {
        toolManager.resetSettings(channelId)
    }

    fun update() {
        toolManager.update(channelId)
    }

    fun cancelUpdate() {
        toolManager.cancelInstallOrUpdate(channelId)
    }

    /**
     * The build to skip comes from the pending update in the current state. With no pending
     * update, the call returns before ToolManager is touched.
     */
    fun skipUpdate() {
        toolManager.skipUpdate(
            channelId = channelId,
            buildNumberToSkip = state.value.about.whatsNewInTool?.update?.distributionId?.buildNumber
                ?: return
        )
    }

    /**
     * The uninstall check is answered by ToolManager, so callers can inspect the result before
     * calling uninstall.
     */
    fun canUninstall(): UninstallResult {
        return toolManager.canUninstall(channelId)
    }

    fun uninstall() {
        toolManager.uninstall(channelId)
    }

    /**
     * Returns false when there is no IntelliJ log directory. Otherwise it returns true when
     * toolLogFileExists gives a non-null result.
     */
    fun logFileExists(): Boolean {
        val logsDir = getLogsDirectory() ?: return false
        return osIntegrationManager.toolLogFileExists(logsDir.toFile()) != null
    }

    /**
     * A snackbar is shown when there is no log directory or the log file cannot be located. It is
     * launched in coroutineScope because this method is not suspending, while showSnackbar is
     * called from suspending code in openVmOptions.
     */
    fun showLogFiles() {
        val logsDir = this.getLogsDirectory()
        if (logsDir == null || !osIntegrationManager.locateToolLogFile(logsDir.toFile())) {
            val toolInstance = toolManager.model.value.getOrThrow(channelId)
            coroutineScope.launch {
                snackbarManager.showSnackbar(
                    snackbarManager.toolLogsNotFound(toolInstance.channel.displayNameWithoutVersion(toolInstance.tool))
                )
            }
        }
    }

    /**
     * getOrThrow makes this throw when the channel is no longer in the model.
     */
    private fun getLogsDirectory(): Path? {
        val toolState = toolManager.model.value.getOrThrow(channelId)
        return toolState.getIntelliJLogDirectory()
    }

    /**
     * Every setting change goes through this one path, always for this view model's channelId.
     */
    private fun changeCurrentChannelSettings(block: Channel.() -> Channel) {
        toolManager.changeChannelSettings(channelId = channelId, block = block)
    }
}
