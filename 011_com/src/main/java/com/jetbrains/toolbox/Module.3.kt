/*
 * Koin factory functions that build the app's tool-state workers, tool managers and
 * install-command helpers from a dependency scope. Each function gets a Scope and a
 * ParametersHolder and returns one new instance. Its dependencies come from scope.get(), with the
 * type inferred from the constructor parameter, or from scope.getAll for every binding of a type.
 * Some arguments are flows taken from other components, such as the available-tool state or a
 * settings flag, rather than the components themselves.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.ToolCleanupManagerImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import kotlinx.coroutines.CoroutineScope
import org.koin.core.scope.Scope
import org.koin.core.parameter.ParametersHolder

/**
 * None of these factories reads the ParametersHolder. In the mapState lambda below, `it` is the
 * settings value, which shadows the parameter.
 */
private fun createCancellingPendingUpdateStateWorker(scope: Scope, it: ParametersHolder): CancellingPendingUpdateStateWorker =
  CancellingPendingUpdateStateWorker(scope.get())

private fun createApplyingConfiguratorStateWorker(scope: Scope, it: ParametersHolder): ApplyingConfiguratorStateWorker =
  ApplyingConfiguratorStateWorker()

/**
 * getAll collects every registered ResetToolSettingsHandler, so a new handler binding reaches this
 * worker without editing this code.
 */
private fun createResettingSettingsStateWorker(scope: Scope, it: ParametersHolder): ResettingSettingsStateWorker =
  ResettingSettingsStateWorker(scope.getAll<ResetToolSettingsHandler>())

private fun createUninstallStateWorker(scope: Scope, it: ParametersHolder): UninstallStateWorker =
  UninstallStateWorker(scope.getAll<ToolUninstallHandler>(), scope.get())

private fun createConfigurationPendingStateWorker(scope: Scope, it: ParametersHolder): ConfigurationPendingStateWorker =
  ConfigurationPendingStateWorker()

private fun createChannelStateWorkers(scope: Scope, it: ParametersHolder): ChannelStateWorkers =
  ChannelStateWorkers(scope.getAll<ChannelStateWorker>())

private fun createSystemInfoProvider(scope: Scope, it: ParametersHolder): SystemInfoProvider = SystemInfoProviderImpl()

/**
 * The allowPatches argument is a state derived through mapState. The calculator therefore follows
 * later changes to settings.advanced.allowPatches instead of reading the flag once.
 */
private fun createChangeOptionsCalculator(scope: Scope, it: ParametersHolder): ChangeOptionsCalculator =
  ChangeOptionsCalculator(
    scope.get<AvailableToolProvider>().state, scope.get(), scope.get<SettingsManager>().settings.mapState { it.advanced.allowPatches }, scope.get(), scope.get()
  )

/**
 * The 16 arguments are passed by position, and each untyped get() resolves by the type of its
 * constructor parameter. The final flag is true only for a non-SNAPSHOT build whose install
 * command is null or empty. A SNAPSHOT build, or a release build started with an install command,
 * yields false.
 */
private fun createToolManager(scope: Scope, it: ParametersHolder): ToolManager =
  ToolManagerImpl(
    scope.get(),
    scope.get(),
    scope.get<LocalToolPathManager>(),
    scope.get(),
    scope.get<AvailableToolProvider>().state,
    scope.get(),
    scope.get(),
    scope.get(),
    scope.get(),
    scope.get(),
    scope.get(),
    scope.get(),
    scope.get(),
    scope.get<CoroutineScope>(),
    scope.get(),
    // Only for release builds that were not started with an install command
    !Build.isSNAPSHOT && scope.get<CommandLine>().installCommand.isNullOrEmpty()
  )

private fun createAppRestartInhibitor(scope: Scope, it: ParametersHolder): AppRestartInhibitor {
  return AppRestartInhibitorImpl()
}

/**
 * Each getToolManager call asks the scope again, so ToolManager is resolved only when it is
 * requested, not when the provider is built.
 */
private fun createToolManagerProvider(scope: Scope, it: ParametersHolder): ToolManagerProvider =
  object : ToolManagerProvider {
    override fun getToolManager(): ToolManager = scope.get()
  }

private fun createToolCleanupManager(scope: Scope, it: ParametersHolder): ToolCleanupManager =
  ToolCleanupManagerImpl(scope.get(), scope.get())

private fun createToolboxVersionUpdateDialogManager(scope: Scope, it: ParametersHolder): ToolboxVersionUpdateDialogManager =
  ToolboxVersionUpdateDialogManager()

private fun createInstallCommandFactory(scope: Scope, it: ParametersHolder): InstallCommandFactory {
  return InstallCommandFactory()
}

private fun createInstallCommandHandlers(scope: Scope, it: ParametersHolder): InstallCommandHandlers {
  return InstallCommandHandlers(scope.get(), scope.get(), scope.get(), scope.get())
}
