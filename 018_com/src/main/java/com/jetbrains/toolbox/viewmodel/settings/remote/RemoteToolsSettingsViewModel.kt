package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.utils.toUIDevEnvironmentId
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.rpc.createRPCBackedStateFlow
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.utils.toLockableValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.StateFlow

import name.kropp.kotlinx.gettext.I18n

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
     * Each source is created on the environment scope, while the RPC-backed flows publish on the
     * publish scope.
     */
    override val state = combineStates(
        envCoroutineScope.createFromSuspending { publishCoroutineScope.createRPCBackedStateFlow { settingsService.getSettings() } },
        envCoroutineScope.createFromSuspending { publishCoroutineScope.createRPCBackedStateFlow { diskUsageService.getDiskUsage() } },
        envCoroutineScope.createFromSuspending { environmentDescriptorManager.getEnvironmentDescriptor() }
    ) { settingsDto: SettingsDto?,
        diskUsageDto: DiskUsageDto?,
        environmentDescriptor: EnvironmentDescriptor? -> toolsState(settingsDto, diskUsageDto, environmentDescriptor) }

    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
    }

    override fun onUpdateAllAutomaticallyChange(value: Boolean) {
        launchInEnvScope { settingsService.setUpdateAllAutomatically(value) }
    }

    override fun onInstantRollbackChange(value: Boolean) {
        launchInEnvScope { settingsService.setInstantRollback(value) }
    }

    override fun onCreateStartMenuShortcutsChange(value: Boolean) {
        methodIsNotSupported()
    }

    override fun onCreateFileAssociationChange(value: Boolean) {
        methodIsNotSupported()
    }

    override fun validateShellScriptsLocation(value: String) = methodIsNotSupported()

    override fun onShellLaunchersLocationChange(value: String) = methodIsNotSupported()

    /**
     * Blocks the calling thread until the remote call completes, unlike the other setters, which
     * return at once.
     */
    override fun onInstallLocationChange(value: String) = runBlocking {
        settingsService.setInstallLocation(value)
    }

    override fun onGenerateShellScriptsChange(value: Boolean) {
        methodIsNotSupported()
    }

    /**
     * Blocks the calling thread until the remote check returns. Null means the location passed.
     * Because the when is used as an expression, a new error kind will not compile until it is
     * mapped here.
     */
    override fun validateInstallLocation(value: String): String? = runBlocking {
        settingsService.validateInstallLocation(value)?.let {
            localize(
                when (it) {
                    DirectoryValidationErrorDto.NotDirectory -> ShellLaunchersDirectoryValidationResults.NotDirectory
                    DirectoryValidationErrorDto.NotExists -> ShellLaunchersDirectoryValidationResults.NotExists
                    DirectoryValidationErrorDto.NotWritable -> ShellLaunchersDirectoryValidationResults.NotWritable
                }.message, i18nState.value
            )
        }
    }

    override fun navigateToLeftoverIDEDirectories() {
        // The event needs the UI form of the environment id, not the raw one.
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

    /**
     * Fire-and-forget: the caller gets no result, and the work is cancelled with the environment
     * scope.
     */
    private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) = envCoroutineScope.launch(block = block)

    /**
     * Throws IllegalStateException. Callers that return Nothing never return normally.
     */
    private fun methodIsNotSupported(): Nothing = error("method is not supported")

    private fun toolsState(
        settings: SettingsDto?,
        diskUsage: DiskUsageDto?,
        environmentDescriptor: EnvironmentDescriptor?
    ): SettingsViewState.Tools? {
        // Stays null until settings, disk usage and the environment descriptor have all produced a
        // value, so an early emission from one source never yields a partial state.
        if (settings == null || diskUsage == null || environmentDescriptor == null) return null
        // With neither updates nor installation allowed there is nothing to show, so no Tools
        // state is produced.
        if (!environmentDescriptor.tools.allowUpdate && !environmentDescriptor.tools.allowInstallation) return null

        // Update-related fields are null unless updates are allowed, and the install location is
        // null unless installation is allowed. A download cache under 1,000,000 bytes counts as
        // small: 999,999 gives true, 1,000,000 gives false.
        return SettingsViewState.Tools(
            updateAllAutomatically = if (environmentDescriptor.tools.allowUpdate) settings.updateToolsAutomatically.toLockableValue() else null,
            createStartMenuShortcuts = null,
            createFileAssociation = null,
            generateShellScripts = null,
            updateInstantRollback = if (environmentDescriptor.tools.allowUpdate) settings.instantRollback else null,
            diskUsage = SettingsViewState.DiskUsage(
                cleaningDownloadCache = diskUsage.cleaningDownloadCache,
                removingPreviousVersions = diskUsage.removingPreviousVersions,
                hasLeftovers = diskUsage.hasLeftovers,
                leftoversSizeBytes = FileSize(diskUsage.leftoversSize),
                downloadCacheSizeBytes = FileSize(diskUsage.downloadCacheSize),
                isDownloadCacheRemoteSmall = diskUsage.downloadCacheSize < 1_000_000,
                backupsSize = FileSize(diskUsage.backupsSize),
            ),
            installLocation = if (environmentDescriptor.tools.allowInstallation) {
                SettingsViewState.Location(settings.installLocation, settings.defaultInstallLocation)
            } else null,
            supportCustomInstallLocation = false,
            shellLaunchersLocation = null,
            supportCustomShellLaunchersDirectory = false
        )
    }
}
