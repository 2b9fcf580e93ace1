/*
 * Backs the Tools section of local settings by merging the settings, locked-settings and
 * disk-usage flows into one SettingsViewState.Tools and turning user edits into settings updates,
 * install-directory moves, validation messages and disk cleanups. Construction starts a disk-usage
 * refresh in appScope and then builds the combined state, which is rebuilt whole whenever any
 * source flow emits. Change handlers write through settingsManager.updateSettings, so their effect
 * reaches the UI through the same state flow. Location fields display an empty string when they
 * equal the default, and blank input maps back to that default.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.orZero
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.util.getApplicationInstallPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.shell.validateDirectoryBlocking
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import okio.Path
import okio.Path.Companion.toPath

internal class LocalToolsSettingsViewModel(
    private val settingsManager: SettingsManager,
    lockedSettingsProvider: LockedSettingsProvider,
    private val statisticsManager: StatisticsManager,
    private val diskUsageManager: DiskUsageManager,
    private val toolManager: ToolManager,
    private val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
    private val wellKnownPaths: WellKnownPaths,
    private val os: OS.Type,
    private val uiState: UIGlobalState,
    i18nManager: I18nManager,
    private val appScope: CoroutineScope,
) : SettingsViewModel.Tools {

    /**
     * Read through .value at validation time, so each message uses whatever translation state is
     * current at that moment.
     */
    private val i18nState = i18nManager.state

    /**
     * Both defaults are captured once at construction; every blank-input fallback and every
     * "equals default" comparison below uses these strings.
     */
    private val defaultInstallLocation = wellKnownPaths.userInstallPath.toString()
    private val defaultShellLaunchersLocation = shellLaunchersDirectoryManager.defaultDirectory.toString()

    override val state: StateFlow<SettingsViewState.Tools>

    init {
        // Launched rather than awaited so construction does not wait for the refresh;
        // explicitUpdate = false marks it as not requested by the user.
        appScope.launch {
            diskUsageManager.update(explicitUpdate = false)
        }

        // Any emission from these four flows recomputes the whole view state, so each handler only
        // has to change the underlying settings.
        state = combineStates(
            settingsManager.settings,
            lockedSettingsProvider.lockedSettings,
            diskUsageManager.state,
            diskUsageManager.status
        ) { settings, lockedSettings, diskUsage, diskUsageManagerStatus ->

            val tools = settings.tools

            // The toggle is reported as locked only when the locked-settings set contains
            // InstallToolUpdatesAutomatically; the stored value is still shown.
            val updateAllAutomatically = LockableValue(
                tools.updateAllAutomatically,
                locked = lockedSettings.contains(LockedSetting.InstallToolUpdatesAutomatically)
            )

            // Both options are null on every OS other than Windows.
            val createStartMenuShortcuts = tools.createStartMenuShortcuts.takeIf { os == OS.Type.Windows }
            val createFileAssociations = tools.createFileAssociations.takeIf { os == OS.Type.Windows }

            val generateShellScripts = settings.shellScripts.enabled
            // Rollback counts as enabled for any positive backupLimit, e.g. 1 or 3, and disabled
            // at 0.
            val instantRollback = settings.backupLimit > 0

            val installLocation = createLocation(
                defaultValue = defaultInstallLocation,
                value = settings.getApplicationInstallPath().toString()
            )

            // A null display path becomes an empty string before it is compared with the default.
            val shellScriptsLocation = createLocation(
                defaultValue = defaultShellLaunchersLocation,
                value = shellLaunchersDirectoryManager.launchersDirectoryDisplayPath.orEmpty()
            )

            // Each cleanup flag is true only while the status is Cleaning with the matching
            // target, so at most one of them is set at a time; a missing download cache counts as
            // size zero and therefore as empty, and a cache of 999_999 is also reported as empty
            // while 1_000_000 is not.
            val diskUsageState = diskUsage.run {
                SettingsViewState.DiskUsage(
                    downloadCacheCleanupInProgress = diskUsageManagerStatus is DiskUsageManager.Status.Cleaning
                            && diskUsageManagerStatus.target == DiskUsageManager.Status.Cleaning.Target.DOWNLOAD_CACHE,
                    backupsCleanupInProgress = diskUsageManagerStatus is DiskUsageManager.Status.Cleaning
                            && diskUsageManagerStatus.target == DiskUsageManager.Status.Cleaning.Target.BACKUP_DIRECTORIES,
                    hasLeftoversIDEDirectories = leftoverIDEDirectories.isNotEmpty(),
                    leftoversIDEDirectoriesSize = leftoverIDEDirectories.totalFileSize,
                    downloadCacheSize = downloadCache?.size.orZero(),
                    isDownloadCacheEmpty = downloadCache?.size.orZero() < 1_000_000,
                    backupsSize = backups.totalFileSize
                )
            }

            // areShellScriptsAvailable is fixed to true on every platform.
            SettingsViewState.Tools(
                updateAllAutomatically = updateAllAutomatically,
                createStartMenuShortcuts = createStartMenuShortcuts,
                createFileAssociations = createFileAssociations,
                generateShellScripts = generateShellScripts,
                instantRollback = instantRollback,
                diskUsage = diskUsageState,
                installLocation = installLocation,
                areShellScriptsAvailable = true,
                shellScriptsLocation = shellScriptsLocation
            )
        }
    }

    /**
     * Records a section-expand usage event for the TOOLS section, tagged with whichever input
     * triggered it.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.TOOLS
        }
    }

    /**
     * For example, a value equal to the default yields value "" with that default alongside, while
     * any other path is passed through unchanged.
     */
    private fun createLocation(defaultValue: String, value: String): SettingsViewState.Location {
        return SettingsViewState.Location(
            // showed value is empty when the value is equal to the default value
            value = value.takeUnless { it == defaultValue }.orEmpty(),
            defaultValue = defaultValue
        )
    }

    /**
     * Each toggle handler copies the current settings and replaces only its own field, leaving
     * everything else as it was.
     */
    override fun onUpdateAllAutomaticallyChange(value: Boolean) = settingsManager.updateSettings {
        it.copy(tools = it.tools.copy(updateAllAutomatically = value))
    }

    override fun onCreateStartMenuShortcutsChange(value: Boolean) = settingsManager.updateSettings {
        it.copy(tools = it.tools.copy(createStartMenuShortcuts = value))
    }

    override fun onCreateFileAssociationChange(value: Boolean) = settingsManager.updateSettings {
        it.copy(tools = it.tools.copy(createFileAssociations = value))
    }

    override fun onGenerateShellScriptsChange(value: Boolean) = settingsManager.updateSettings {
        it.copy(shellScripts = it.shellScripts.copy(enabled = value))
    }

    /**
     * Enabling writes channelHistory 2 and disabling writes 1.
     */
    override fun onInstantRollbackChange(value: Boolean) = settingsManager.updateSettings {
        it.copy(channelHistory = if (value) 2 else 1)
    }

    /**
     * Runs in appScope because emitting to the event flow suspends; the navigation event is
     * emitted before the usage event is logged.
     */
    override fun navigateToLeftoverIDEDirectories() = launchInAppScope {
        uiState.events.emit(UIEvent.OpenLeftoversIDEDirectories())

        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
        }
    }

    /**
     * Blank input is checked as the default location. A NotInPath error is dropped here, so it is
     * treated like success; any other error message is localized and returned. Only when no error
     * remains does the macOS check run, returning the Spotlight warning for a directory outside
     * both default install paths.
     */
    override fun validateInstallLocation(value: String): String? {
        val i18n = i18nState.value

        val directoryToValidate = value.ifBlank { defaultInstallLocation }

        return when (val validationResult = shellLaunchersDirectoryManager.validateDirectoryBlocking(directoryToValidate)) {
            is ShellLaunchersDirectoryValidationResults.Error -> validationResult.takeIf { it !is ShellLaunchersDirectoryValidationResults.NotInPath }?.message
            ShellLaunchersDirectoryValidationResults.Valid -> null
        }
            ?.localize(i18n)
            ?: when {
                // without an error, warn on macOS when the directory is outside the default install paths
                os == OS.Type.Mac && !directoryToValidate.toPath().isInDefaultMacOsInstallPath() ->
                    i18n.tr("Spotlight integration will not work in the selected directory")
                else -> null
            }
    }

    /**
     * The installation directory is changed for every validation result except NotDirectory, so
     * other errors still apply. The returned field text is the raw input, or empty when it equals
     * the default.
     */
    override fun onInstallLocationChange(value: String): String {
        val directoryToSet = value.ifBlank { defaultInstallLocation }

        val validationResult = shellLaunchersDirectoryManager.validateDirectoryBlocking(directoryToSet)
        if (validationResult !is ShellLaunchersDirectoryValidationResults.NotDirectory) {
            toolManager.changeInstallationDirectory(directoryToSet.toPath())
        }

        return value.takeUnless { it == defaultInstallLocation }.orEmpty()
    }

    /**
     * Unlike the install location, every error here, including NotInPath, is localized and
     * returned; Valid yields null.
     */
    override fun validateShellScriptsLocation(value: String): String? {
        val i18n = i18nState.value

        val directoryToValidate = value.ifBlank { defaultShellLaunchersLocation }

        return when (val validationResult = shellLaunchersDirectoryManager.validateDirectoryBlocking(directoryToValidate)) {
            is ShellLaunchersDirectoryValidationResults.Error -> validationResult.message
            ShellLaunchersDirectoryValidationResults.Valid -> null
        }
            ?.localize(i18n)
    }

    /**
     * Only a blank value adds the default directory to the PATH, and that happens before the
     * settings update; a non-blank value is stored as typed.
     */
    override fun onShellLaunchersLocationChange(value: String): String {
        val directoryToSet: String
        if (value.isBlank()) {
            directoryToSet = defaultShellLaunchersLocation
            shellLaunchersDirectoryManager.addDefaultDirectoryToPath()
        } else {
            directoryToSet = value
        }

        settingsManager.updateSettings {
            it.copy(shellScripts = it.shellScripts.copy(path = directoryToSet))
        }

        return directoryToSet.takeUnless { it == defaultShellLaunchersLocation }.orEmpty()
    }

    /**
     * True when the path lies under either the user or the system install path.
     */
    private fun Path.isInDefaultMacOsInstallPath() =
        wellKnownPaths.userInstallPath.contains(this) || wellKnownPaths.systemInstallPath.contains(this)

    /**
     * user = true marks the cleanup as user-initiated; it runs in appScope so it is not tied to
     * the caller.
     */
    override fun cleanBackups() = launchInAppScope {
        diskUsageManager.cleanUpBackups(user = true)
    }

    override fun cleanDownloadCache() = launchInAppScope {
        diskUsageManager.cleanUpDownloadCache(user = true)
    }

    /**
     * The launched Job is discarded, so callers cannot wait for or cancel the work.
     */
    private fun launchInAppScope(block: suspend CoroutineScope.() -> Unit) {
        appScope.launch { block() }
    }
}
