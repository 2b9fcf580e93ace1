/*
 * Builds the tools settings screen state and writes the user's edits back to the settings. The
 * five source flows (settings, locked settings, disk usage, cleanup status and frontend tool size)
 * are merged by createToolsViewState into one StateFlow. Each on...Change handler updates settings
 * through copy-based transforms, and the change reaches the screen only when the settings flow
 * emits again. Install-location edits take a separate path: they go through a replayed shared flow
 * and are validated and applied asynchronously in init. Cleanups, navigation and disk rescans run
 * in appScope, while the view state and the install-location collector live in uiCoroutineScope.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.orZero
import com.jetbrains.toolbox.common.io.sum
import com.jetbrains.toolbox.diskUsage.DiskUsage
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.frontendToolDirectories
import com.jetbrains.toolbox.manager.tool.hasFrontendTools
import com.jetbrains.toolbox.settings.DiskUsageSettings
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateDiskUsageSettings
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.util.getApplicationInstallPath
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

internal class LocalToolsSettingsViewModel(
    private val settingsManager: SettingsManager,
    lockedSettingsProvider: LockedSettingsProvider,
    private val statisticsManager: StatisticsManager,
    private val diskUsageManager: DiskUsageManager,
    private val toolManager: ToolManager,
    private val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
    private val fileSystem: FileSystem,
    private val wellKnownPaths: WellKnownPaths,
    private val os: Os,
    private val uiState: UIGlobalState,
    i18nManager: I18nManager,
    private val appScope: CoroutineScope,
    uiCoroutineScope: CoroutineScope,
) : SettingsViewModel.Tools {
    /**
     * Validators read i18nState.value at call time, so messages use whatever language is active
     * when validation runs.
     */
    private val i18nState = i18nManager.state

    /**
     * Both defaults are captured once, at construction, and serve as the reference for mapping
     * between an empty field and the default path.
     */
    private val defaultInstallLocation: String = wellKnownPaths.userInstallPath.toString()
    private val defaultShellLaunchersLocation = shellLaunchersDirectoryManager.defaultDirectory.toString()
    /**
     * With replay = 1 and DROP_OLDEST, tryEmit never fails or suspends. A burst of edits keeps
     * only the newest value, and the collector in init receives it even if it subscribes after the
     * emission.
     */
    private val installLocationFlow: MutableSharedFlow<String> = MutableSharedFlow<String>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Total size of all frontend tool directories. It is computed on the IO dispatcher and reads
     * FileSize.ZERO until the first computation finishes.
     */
    private val frontendToolsSize: StateFlow<FileSize>

    override val state: StateFlow<SettingsViewState.Tools>

    /**
     * A pure mapping from the five source values to the view state. It is used both for every
     * combined emission and for the initial value of state in init.
     */
    private fun createToolsViewState(
        settings: SelfSettings,
        lockedSettings: Collection<LockedSetting>,
        diskUsage: DiskUsage,
        diskUsageManagerStatus: DiskUsageManager.Status,
        frontendToolsSize: FileSize
    ): SettingsViewState.Tools = SettingsViewState.Tools(
        updateAllAutomatically = LockableValue(
            value = settings.tools.updateAllAutomatically,
            isLocked = lockedSettings.contains(LockedSetting.InstallToolUpdatesAutomatically)
        ),
        updateParallelism = SettingsViewState.UpdateParallelism(
            limited = settings.tools.limitUpdateParallelism,
            limit = settings.tools.updateParallelismLimit.coerceAtLeast(1)
        ),
        createStartMenuShortcuts = if (os == Os.Windows) {
            // Start menu shortcuts and file associations are offered only on Windows. For any
            // other Os value the field is null.
            settings.tools.createStartMenuShortcuts
        } else {
            null
        },
        createFileAssociations = if (os == Os.Windows) {
            settings.tools.createFileAssociations
        } else {
            null
        },
        generateShellScripts = settings.shellScripts.enabled,
        instantRollback = settings.backupLimit > 0,
        diskUsage = run {
            // orZero turns a missing download cache into a zero size, so the small-cache check
            // below still works.
            val downloadCacheSize = diskUsage.downloadCache?.size.orZero()
            // Each cleaning flag is true only when the status is Cleaning with that target. For
            // example, Cleaning with DOWNLOAD_CACHE sets cleaningDownloadCache and leaves
            // removingPreviousVersions false. A stored threshold below MIN_THRESHOLD_BYTES is
            // raised to it, and a null threshold stays null.
            SettingsViewState.DiskUsage(
                cleaningDownloadCache = diskUsageManagerStatus is DiskUsageManager.Status.Cleaning &&
                    diskUsageManagerStatus.target == DiskUsageManager.Status.Cleaning.Target.DOWNLOAD_CACHE,
                removingPreviousVersions = diskUsageManagerStatus is DiskUsageManager.Status.Cleaning &&
                    diskUsageManagerStatus.target == DiskUsageManager.Status.Cleaning.Target.BACKUP_DIRECTORIES,
                hasLeftovers = diskUsage.leftoverIDEDirectories.isNotEmpty(),
                leftoversSize = diskUsage.leftoverIDEDirectories.totalFileSize,
                downloadCacheSize = downloadCacheSize,
                // Download caches below one megabyte count as small
                isDownloadCacheEmpty = downloadCacheSize.bytes < 1_000_000L,
                backupsSize = diskUsage.backups.totalFileSize,
                notificationsEnabled = settings.diskUsage.notificationsEnabled,
                notificationThresholdBytes = settings.diskUsage.notificationThresholdBytes
                    ?.coerceAtLeast(DiskUsageSettings.MIN_THRESHOLD_BYTES)
            )
        },
        installLocation = createLocation(
            defaultValue = defaultInstallLocation,
            value = getApplicationInstallPath(settings).toString()
        ),
        filePickerAvailable = true,
        shellLaunchersLocation = createLocation(
            defaultValue = defaultShellLaunchersLocation,
            value = shellLaunchersDirectoryManager.launchersDirectoryDisplayPath.orEmpty()
        ),
        hasFrontendTools = toolManager.hasFrontendTools(),
        frontendToolsSize = frontendToolsSize
    )

    /**
     * Records a section-expand usage event for the tools section, using the generator passed in by
     * the caller.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.TOOLS
        }
    }

    /**
     * A value equal to the default is shown as an empty string. For example, with default "/a",
     * the value "/a" becomes "" and "/b" stays "/b". The validators and change handlers treat a
     * blank field as the default again.
     */
    private fun createLocation(defaultValue: String, value: String) = SettingsViewState.Location(
        value = if (value == defaultValue) {
            ""
        } else {
            value
        },
        defaultValue = defaultValue
    )

    /**
     * Like the other toggles below, this only rewrites settings. The visible state follows once
     * settingsManager.settings emits the new value.
     */
    override fun onUpdateAllAutomaticallyChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(tools = it.tools.copy(updateAllAutomatically = value))
        }
    }

    override fun onLimitUpdateParallelismChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(tools = it.tools.copy(limitUpdateParallelism = value))
        }
    }

    /**
     * Values below 1 are stored as 1; for example, 0 or -3 both become 1. createToolsViewState
     * applies the same floor when reading.
     */
    override fun onUpdateParallelismLimitChange(value: Int) {
        settingsManager.updateSettings {
            it.copy(tools = it.tools.copy(updateParallelismLimit = value.coerceAtLeast(1)))
        }
    }

    override fun onCreateStartMenuShortcutsChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(tools = it.tools.copy(createStartMenuShortcuts = value))
        }
    }

    override fun onCreateFileAssociationChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(tools = it.tools.copy(createFileAssociations = value))
        }
    }

    override fun onGenerateShellScriptsChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(shellScripts = it.shellScripts.copy(enabled = value))
        }
    }

    /**
     * Turning the toggle on writes channelHistory 2, and turning it off writes 1.
     */
    override fun onInstantRollbackChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(channelHistory = if (value) 2 else 1)
        }
    }

    /**
     * Runs in appScope, so the navigation event and its usage log are not tied to the UI scope.
     * The generator is always recorded as MOUSE.
     */
    override fun navigateToLeftoverIDEDirectories() {
        launchInAppScope {
            uiState.processEvent(UIEvent.OpenLeftoversIDEDirectories())
            statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
            }
        }
    }

    override fun navigateToFrontendToolsCleanup() {
        launchInAppScope {
            uiState.processEvent(UIEvent.OpenFrontendToolsCleanup)
            statisticsManager.logger.logVararg(Fus.Counters.UI.frontendToolsCleanup) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
            }
        }
    }

    /**
     * Blank input is validated as the default location, using the shell-launcher directory check.
     * Any error message except NotInPath wins. Only when there is no such error does the macOS
     * Spotlight warning apply, for locations outside both well-known install paths.
     */
    override suspend fun validateInstallLocation(value: String): String? {
        val i18n = i18nState.value
        val location = value.ifBlank { defaultInstallLocation }

        return when (val result = shellLaunchersDirectoryManager.validateDirectory(location)) {
            is ShellLaunchersDirectoryValidationResults.Error -> {
                if (result is ShellLaunchersDirectoryValidationResults.NotInPath) {
                    // This validation error only applies to the shell-launcher directory, not the installation directory.
                    null
                } else {
                    result.message
                }
            }
            ShellLaunchersDirectoryValidationResults.Valid -> null
        }?.let { it.localize(i18n) } ?: if (os == Os.Mac && !isInDefaultMacOsInstallPath(location.toPath())) {
            i18n.tr("Spotlight integration will not work in the selected directory")
        } else {
            null
        }
    }

    /**
     * Settings are not written here. The raw value, blank included, is queued for the collector in
     * init, which validates it and applies it asynchronously. The return value is the display
     * form, empty for the default.
     */
    override fun onInstallLocationChange(value: String): String {
        installLocationFlow.tryEmit(value)
        return if (value == defaultInstallLocation) {
            ""
        } else {
            value
        }
    }

    /**
     * Unlike install-location validation, every Error is reported here, NotInPath included,
     * localized with the current language.
     */
    override suspend fun validateShellScriptsLocation(value: String): String? {
        val i18n = i18nState.value
        val location = value.ifBlank { defaultShellLaunchersLocation }
        return (shellLaunchersDirectoryManager.validateDirectory(location) as? ShellLaunchersDirectoryValidationResults.Error)
            ?.message?.let {
                it.localize(i18n)
            }
    }

    /**
     * Blank input restores the default: the default directory is added to PATH first, and then the
     * explicit default path is stored in settings rather than the blank text.
     */
    override fun onShellLaunchersLocationChange(value: String): String {
        val location = value.ifBlank {
            shellLaunchersDirectoryManager.addDefaultDirectoryToPath()
            defaultShellLaunchersLocation
        }
        settingsManager.updateSettings {
            it.copy(shellScripts = it.shellScripts.copy(location = location))
        }
        return if (location == defaultShellLaunchersLocation) {
            ""
        } else {
            location
        }
    }

    /**
     * True when the path lies under either the user or the system install path.
     * validateInstallLocation uses it only on macOS.
     */
    private fun isInDefaultMacOsInstallPath(path: Path) = wellKnownPaths.userInstallPath.contains(path)
        || wellKnownPaths.systemInstallPath.contains(path)

    /**
     * Runs in appScope so the cleanup does not block the caller. The same applies to the download
     * cache cleanup below.
     */
    override fun cleanBackups() {
        launchInAppScope { diskUsageManager.cleanUpBackups(true) }
    }

    override fun cleanDownloadCache() {
        launchInAppScope { diskUsageManager.cleanUpDownloadCache(true) }
    }

    override fun onDiskUsageNotificationsEnabledChange(value: Boolean) {
        settingsManager.updateDiskUsageSettings {
            it.copy(notificationsEnabled = value)
        }
    }

    /**
     * Thresholds below MIN_THRESHOLD_BYTES are stored as the minimum. For example, anything
     * smaller than the minimum saves exactly MIN_THRESHOLD_BYTES.
     */
    override fun onDiskUsageNotificationThresholdChange(bytes: Long) {
        val clamped = bytes.coerceAtLeast(DiskUsageSettings.MIN_THRESHOLD_BYTES)

        settingsManager.updateDiskUsageSettings {
            it.copy(notificationThresholdBytes = clamped)
        }
    }

    /**
     * The order of steps matters: frontendToolsSize must be assigned before state, because the
     * initial view state reads frontendToolsSize.value.
     */
    init {
        // Rescan disk usage so the sizes shown in the settings are current.
        appScope.launch { diskUsageManager.update(false) }

        uiCoroutineScope.launch {
            // collectLatest cancels a validation still in progress when a newer value arrives, so
            // only the latest location can be applied.
            installLocationFlow.collectLatest { value ->
                val location = value.ifBlank { defaultInstallLocation }
                val result = shellLaunchersDirectoryManager.validateDirectory(location)
                // The same acceptance rule as validateInstallLocation: Valid or NotInPath changes
                // the directory. Any other error leaves the current installation directory
                // untouched, with no feedback from this collector.
                if (result == ShellLaunchersDirectoryValidationResults.Valid ||
                    result is ShellLaunchersDirectoryValidationResults.NotInPath
                ) {
                    toolManager.changeInstallationDirectory(location.toPath())
                }
            }
        }

        // distinctUntilChanged limits recursive size scans to changes in the directory list.
        // flowOn moves those scans to IO, and Lazily starts the sharing when state's eager combine
        // first subscribes.
        frontendToolsSize = toolManager.model
            .map { it.frontendToolDirectories() }
            .distinctUntilChanged()
            .map { directories -> directories.map { fileSystem.calculateSizeRecursively(it) }.sum() }
            .flowOn(Dispatchers.IO)
            .stateIn(appScope, SharingStarted.Lazily, FileSize.ZERO)

        // The view state is rebuilt whenever any of the five flows emits. The initial value is
        // computed synchronously from their current values, so state holds a complete view from
        // construction onward.
        state = combine(
            settingsManager.settings,
            lockedSettingsProvider.lockedSettings,
            diskUsageManager.state,
            diskUsageManager.status,
            frontendToolsSize,
            ::createToolsViewState
        ).stateIn(
            uiCoroutineScope, SharingStarted.Eagerly, createToolsViewState(
                settingsManager.settings.value,
                lockedSettingsProvider.lockedSettings.value,
                diskUsageManager.state.value,
                diskUsageManager.status.value,
                frontendToolsSize.value
            )
        )
    }

    /**
     * Launches the block in appScope, so the work outlives the UI scope and runs without blocking
     * the caller.
     */
    private fun launchInAppScope(block: suspend CoroutineScope.() -> Unit) {
        appScope.launch(block = block)
    }
}
