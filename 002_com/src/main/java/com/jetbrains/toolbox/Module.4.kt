/*
 * Builds the state workers, calculators and managers of the tool-management layer as private
 * factory functions on a Koin scope. Each function resolves its collaborators from that scope,
 * using get() for a single binding or getAll() for every registered binding of a type. The
 * calculator and the tool manager both read the state of AvailableToolProvider, so that provider
 * must be bound in the same scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.io.FileWatcher
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.LazyToolManagerProvider
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.datetime.Clock
import org.koin.core.scope.Scope

private fun Scope.applyingConfiguratorStateWorker(): ApplyingConfiguratorStateWorker {
  return ApplyingConfiguratorStateWorker()
}

private fun Scope.resettingSettingsStateWorker(): ResettingSettingsStateWorker {
  // getAll() passes every settings binding registered in the scope, so the worker may receive an
  // empty list when none is registered.
  return ResettingSettingsStateWorker(
    settings = getAll()
  )
}

private fun Scope.uninstallStateWorker(): UninstallStateWorker {
  return UninstallStateWorker(
    settings = getAll(),
    toolUninstaller = get()
  )
}

private fun Scope.configurationPendingStateWorker(): ConfigurationPendingStateWorker {
  return ConfigurationPendingStateWorker()
}

private fun Scope.channelStateWorkers(): ChannelStateWorkers {
  return ChannelStateWorkers(
    customSettings = getAll()
  )
}

private fun Scope.systemInfoProvider(): SystemInfoProvider {
  return SystemInfoProviderImpl()
}

/**
 * Reads the patch permission from the advanced section of the settings and is used only by
 * changeOptionsCalculator below.
 */
private fun SelfSettings.isAllowPatches() = advanced.allowPatches

/**
 * The patch flag is passed as a state mapped from the settings state, not as a value read once at
 * construction.
 */
private fun Scope.changeOptionsCalculator(): ChangeOptionsCalculator {
  return ChangeOptionsCalculator(
    state = get<AvailableToolProvider>().state,
    machine = get<EnvironmentDescriptorProvider>(),
    isAllowPatches = get<SettingsManager>().settings.mapState { it.isAllowPatches() },
    timeNow = get<Clock>(),
    fileSystem = get()
  )
}

private fun Scope.toolManager(): ToolManager {
  // isDevSnapshot is true only when Build.isSNAPSHOT is false and the install command is null or
  // empty. For example, a release build launched with an install command gets false.
  return ToolManagerImpl(
    settingsManager = get(),
    toolUninstaller = get(),
    pathsManager = get(),
    localToolProvider = get(),
    availableToolsStateFlow = get<AvailableToolProvider>().state,
    licenseAgreementManager = get(),
    fileSystem = get(),
    channelFileHelper = get(),
    toolInstanceHelper = get(),
    channelStateWorkers = get(),
    osType = get(),
    timeNow = get(),
    updateRefresher = get(),
    coroutineScope = get(),
    machine = get(),
    // Only for non-snapshot builds started without an install command
    isDevSnapshot = !Build.isSNAPSHOT && get<CommandLine>().installCommand.isNullOrEmpty()
  )
}

private fun Scope.fileSystemWatcher(): FileSystemWatcher {
  return FileWatcher()
}

private fun Scope.appRestartInhibitor(): AppRestartInhibitor {
  return AppRestartInhibitorImpl()
}

private fun Scope.toolManagerProvider(): ToolManagerProvider {
  // Returns the LazyToolManagerProvider instance itself, so every call yields the same instance.
  return LazyToolManagerProvider
}

private fun Scope.toolboxVersionUpdateDialogManager(): ToolboxVersionUpdateDialogManager {
  return ToolboxVersionUpdateDialogManager()
}

private fun Scope.installCommandFactory(): InstallCommandFactory {
  return InstallCommandFactory()
}

private fun Scope.installCommandHandlers(): InstallCommandHandlers {
  // Each handler and the coroutine scope are resolved by type, so each must be bound in this scope
  // or get() fails at construction.
  return InstallCommandHandlers(
    joinTbeHandler = get(),
    joinCwmInTbeHandler = get(),
    joinPublicCwmHandler = get(),
    coroutineScope = get()
  )
}
