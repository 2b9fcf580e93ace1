/*
 * Builds the tools settings section for one remote dev environment by merging three service flows
 * into a single nullable state, and sends user actions back to the settings and disk-usage
 * services. The merged state starts collecting as soon as the object is built and is held in the
 * publish scope. Most write actions are launched as coroutines in the environment scope and return
 * at once. The install-location change instead blocks its caller until the service call ends.
 * Handlers for options that a remote environment does not offer throw IllegalStateException.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.utils.toUIDevEnvironmentId
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.utils.toLockableValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

import com.jetbrains.toolbox.i18n.gettext.I18n

class RemoteToolsSettingsViewModel(
    private val devEnvironmentId: DevEnvironmentId,
    private val settingsService: SettingsService,
    private val diskUsageService: DiskUsageService,
    private val i18nState: StateFlow<I18n>,
    private val uiGlobalState: UIGlobalState,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val envCoroutineScope: CoroutineScope,
    publishCoroutineScope: CoroutineScope,
) : SettingsViewModel.Tools {
    /**
     * combine emits only after each of the three flows has produced a value, so state stays at its
     * initial null until then, and stays null afterwards whenever toolsState rejects the inputs.
     */
    override val state = combine(
        settingsService.getSettings(),
        diskUsageService.getDiskUsage(),
        environmentDescriptorManager.environmentDescriptor
    ) { settingsDto: SettingsDto?,
        diskUsageDto: DiskUsageDto?,
        environmentDescriptor: EnvironmentDescriptor? -> toolsState(settingsDto, diskUsageDto, environmentDescriptor) }
        .stateIn(publishCoroutineScope, SharingStarted.Eagerly, null)

    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
    }

    override fun onUpdateAllAutomaticallyChange(value: Boolean) {
        // Fire-and-forget: the call returns before the setting is stored, and any exception thrown
        // by the service goes to envCoroutineScope, not to the caller.
        launchInEnvScope { settingsService.setUpdateAllAutomatically(value) }
    }

    override fun onInstantRollbackChange(value: Boolean) {
        launchInEnvScope { settingsService.setInstantRollback(value) }
    }

    override fun onLimitUpdateParallelismChange(value: Boolean) {
        // Throws; toolsState always sets updateParallelism to null, so no parallelism control is
        // offered in this state.
        methodIsNotSupported()
    }

    override fun onUpdateParallelismLimitChange(limit: Int) {
        methodIsNotSupported()
    }

    override fun onDiskUsageNotificationsEnabledChange(value: Boolean) {
        methodIsNotSupported()
    }

    override fun onDiskUsageNotificationThresholdChange(value: Long) {
        methodIsNotSupported()
    }

    override fun onCreateStartMenuShortcutsChange(value: Boolean) {
        methodIsNotSupported()
    }

    override fun onCreateFileAssociationChange(value: Boolean) {
        methodIsNotSupported()
    }

    /**
     * Both shell-launcher handlers throw, which matches shellLaunchersLocation and
     * generateShellScripts being null in the built state.
     */
    override suspend fun validateShellScriptsLocation(value: String): String? = methodIsNotSupported()

    override fun onShellLaunchersLocationChange(value: String): String = methodIsNotSupported()

    /**
     * runBlocking holds the calling thread until setInstallLocation completes, unlike the other
     * setters that use launchInEnvScope.
     */
    override fun onInstallLocationChange(value: String) = runBlocking {
        settingsService.setInstallLocation(value)
    }

    override fun onGenerateShellScriptsChange(value: Boolean) {
        methodIsNotSupported()
    }

    /**
     * A null result from the service means the path passed, so null is returned; otherwise the
     * service error is mapped onto the shell-launcher validation results to reuse their message
     * text, localized with the current I18n value.
     */
    override suspend fun validateInstallLocation(value: String): String? =
        settingsService.validateInstallLocation(value)?.let {
            // This when is used as an expression with no else branch, so a new
            // DirectoryValidationErrorDto case must be mapped here before the code compiles.
            when (it) {
                DirectoryValidationErrorDto.NotDirectory -> ShellLaunchersDirectoryValidationResults.NotDirectory
                DirectoryValidationErrorDto.NotExists -> ShellLaunchersDirectoryValidationResults.NotExists
                DirectoryValidationErrorDto.NotWritable -> ShellLaunchersDirectoryValidationResults.NotWritable
            }.message.localize(i18nState.value)
        }

    override fun navigateToLeftoverIDEDirectories() {
        // The environment id is converted to its UI form, and the event is handled inside the
        // launched coroutine, not on the calling thread.
        launchInEnvScope { uiGlobalState.processEvent(UIEvent.OpenLeftoversIDEDirectories(devEnvironmentId.toUIDevEnvironmentId())) }
    }

    override fun navigateToFrontendToolsCleanup() {
    }

    override fun cleanBackups() {
        launchInEnvScope { diskUsageService.cleanBackups() }
    }

    override fun cleanDownloadCache() {
        launchInEnvScope { diskUsageService.cleanDownloadCache() }
    }

    private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) = envCoroutineScope.launch(block = block)

    /**
     * The Nothing return type lets this call stand in for any return type, such as String? or
     * String in the shell-launcher handlers.
     */
    private fun methodIsNotSupported(): Nothing = error("method is not supported")

    private fun toolsState(
        settings: SettingsDto?,
        diskUsage: DiskUsageDto?,
        environmentDescriptor: EnvironmentDescriptor?
    ): SettingsViewState.Tools? {
        // Any input that has not arrived yet makes the whole section state null.
        if (settings == null || diskUsage == null || environmentDescriptor == null) return null
        // When the environment allows neither updates nor installation, there is nothing to show,
        // so null is returned as well.
        if (!environmentDescriptor.tools.allowUpdate && !environmentDescriptor.tools.allowInstallation) return null

        // Update fields depend on allowUpdate and the location depends on allowInstallation; for
        // example, allowUpdate=false with allowInstallation=true leaves updateAllAutomatically and
        // instantRollback null but sets installLocation. A downloadCacheSize of 999,999 counts as
        // empty, while 1,000,000 does not.
        return SettingsViewState.Tools(
            updateAllAutomatically = if (environmentDescriptor.tools.allowUpdate) settings.updateToolsAutomatically.toLockableValue() else null,
            updateParallelism = null,
            createStartMenuShortcuts = null,
            createFileAssociations = null,
            generateShellScripts = null,
            instantRollback = if (environmentDescriptor.tools.allowUpdate) settings.instantRollback else null,
            diskUsage = SettingsViewState.DiskUsage(
                cleaningDownloadCache = diskUsage.cleaningDownloadCache,
                removingPreviousVersions = diskUsage.removingPreviousVersions,
                hasLeftovers = diskUsage.hasLeftovers,
                leftoversSize = FileSize(diskUsage.leftoversSize),
                downloadCacheSize = FileSize(diskUsage.downloadCacheSize),
                isDownloadCacheEmpty = diskUsage.downloadCacheSize < 1_000_000,
                backupsSize = FileSize(diskUsage.backupsSize),
            ),
            installLocation = if (environmentDescriptor.tools.allowInstallation) {
                // Carries both the current and the default install location.
                SettingsViewState.Location(settings.installLocation, settings.defaultInstallLocation)
            } else null,
            filePickerAvailable = false,
            shellLaunchersLocation = null,
            hasFrontendTools = false,
            frontendToolsSize = FileSize.ZERO,
        )
    }
}
