/*
 * Builds the objects that the core Koin definitions return, each factory resolving its constructor
 * arguments from the given Scope at the moment it is called. None of these functions reads its
 * ParametersHolder, so every object depends only on what the scope already holds. Most
 * dependencies come from a bare scope.get() whose type Kotlin infers from the constructor
 * parameter. A few arguments are narrowed first: configurator lists are filtered by subtype, and
 * settings are reduced to one flag. The ToolManager provider defers its lookup until it is asked
 * for the manager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.ToolCleanupManagerImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UpdateFailedStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Private factory functions that build the core Koin definitions, one function per
// definition, for the state workers, the change-options calculator, the tool managers
// and the install command handlers.
private fun createConfiguringAfterInstallStateWorker(
    scope: Scope,
    parametersHolder: ParametersHolder
) = ConfiguringAfterInstallStateWorker(
    scope.getAll<ToolConfigurator>().filterIsInstance<ToolInstallConfigurator>()
)

/**
 * Collects every binding resolvable as ToolConfigurator and keeps only the ToolUpdateConfigurator
 * ones; a configurator implementing both this and ToolInstallConfigurator ends up in both the
 * install and update workers.
 */
private fun createConfiguringAfterUpdateStateWorker(
    scope: Scope,
    parametersHolder: ParametersHolder
) = ConfiguringAfterUpdateStateWorker(
    scope.getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>()
)

/**
 * Both arguments are resolved by the types of the worker's constructor parameters, so swapping
 * their order there changes which definitions are looked up.
 */
private fun createUpdatePendingStateWorker(
    scope: Scope,
    parametersHolder: ParametersHolder
) = UpdatePendingStateWorker(scope.get(), scope.get())

private fun createRefreshingPendingUpdateStateWorker(
    scope: Scope,
    parametersHolder: ParametersHolder
) = RefreshingPendingUpdateStateWorker(scope.get())

private fun createCancellingPendingUpdateStateWorker(
    scope: Scope,
    parametersHolder: ParametersHolder
) = CancellingPendingUpdateStateWorker(scope.get())

private fun createApplyingConfiguratorStateWorker(
    scope: Scope,
    parametersHolder: ParametersHolder
) = ApplyingConfiguratorStateWorker()

/**
 * getAll gathers every registered ResetToolSettingsHandler; with none registered the worker
 * receives an empty list.
 */
private fun createResettingSettingsStateWorker(
    scope: Scope,
    parametersHolder: ParametersHolder
) = ResettingSettingsStateWorker(scope.getAll<ResetToolSettingsHandler>())

/**
 * Hands over the settings property of SettingsManager itself rather than the manager, plus one
 * dependency inferred from the constructor.
 */
private fun createUpdateFailedStateWorker(
    scope: Scope,
    parametersHolder: ParametersHolder
) = UpdateFailedStateWorker(
    scope.get<SettingsManager>().settings,
    scope.get()
)

/**
 * Every ToolUninstallHandler in scope is passed along, an empty list if none exist.
 */
private fun createUninstallStateWorker(
    scope: Scope,
    parametersHolder: ParametersHolder
) = UninstallStateWorker(
    scope.getAll<ToolUninstallHandler>(),
    scope.get()
)

private fun createConfigurationPendingStateWorker(
    scope: Scope,
    parametersHolder: ParametersHolder
) = ConfigurationPendingStateWorker()

/**
 * Wraps all ChannelStateWorker bindings into one ChannelStateWorkers container.
 */
private fun createChannelStateWorkers(
    scope: Scope,
    parametersHolder: ParametersHolder
) = ChannelStateWorkers(
    scope.getAll<ChannelStateWorker>()
)

private fun createSystemInfoProvider(
    scope: Scope,
    parametersHolder: ParametersHolder
): SystemInfoProvider =
    SystemInfoProviderImpl()

/**
 * The third argument is not the whole settings object but a mapState over it that yields only
 * advanced.allowPatches, so the calculator sees just that flag.
 */
private fun createChangeOptionsCalculator(
    scope: Scope,
    parametersHolder: ParametersHolder
) = ChangeOptionsCalculator(
    scope.get<AvailableToolProvider>().state,
    scope.get(),
    scope.get<SettingsManager>()
        .settings
        .mapState { it.advanced.allowPatches },
    scope.get(),
    scope.get(),
)

/**
 * Named arguments pin each dependency to its parameter; all but localToolsState and
 * consumeInstallCommand are resolved by inferred type.
 */
private fun createToolManager(
    scope: Scope,
    parametersHolder: ParametersHolder
): ToolManager = ToolManagerImpl(
    settings = scope.get(),
    uninstaller = scope.get(),
    localToolPathManager = scope.get(),
    localToolProvider = scope.get(),
    localToolsState = scope.get<AvailableToolProvider>().state,
    licenseAgreementManager = scope.get(),
    fileSystem = scope.get(),
    channelFileHelper = scope.get(),
    toolInstanceHelper = scope.get(),
    stateWorkers = scope.get(),
    osType = scope.get(),
    clock = scope.get(),
    applicationsRefresher = scope.get(),
    coroutineScope = scope.get(),
    environmentDescriptorProvider = scope.get(),
    consumeInstallCommand = !Build.isSNAPSHOT &&  scope.get<CommandLine>().installCommand.isNullOrEmpty()
)

private fun createAppRestartInhibitor(
    scope: Scope,
    parametersHolder: ParametersHolder
): AppRestartInhibitor = AppRestartInhibitorImpl()

/**
 * Returns an anonymous provider that holds the scope and looks up ToolManager on every
 * getToolManager call, not when the provider is built.
 */
private fun createToolManagerProvider(
    scope: Scope,
    parametersHolder: ParametersHolder
): ToolManagerProvider = object : ToolManagerProvider {
    override fun getToolManager() = scope.get<ToolManager>()
}

/**
 * Both arguments come from inferred constructor parameter types.
 */
private fun createToolCleanupManager(scope: Scope, parametersHolder: ParametersHolder): ToolCleanupManager =
    ToolCleanupManagerImpl(scope.get(), scope.get())

private fun createToolboxVersionUpdateDialogManager(
    scope: Scope,
    parametersHolder: ParametersHolder
) = ToolboxVersionUpdateDialogManager()

private fun createInstallCommandFactory(scope: Scope, parametersHolder: ParametersHolder) =
    InstallCommandFactory()

/**
 * The three join handlers are requested by explicit type and the fourth argument by inference, in
 * the order of the InstallCommandHandlers constructor.
 */
private fun createInstallCommandHandlers(scope: Scope, parametersHolder: ParametersHolder) =
    InstallCommandHandlers(
        scope.get<JoinTbeCommandHandler>(),
        scope.get<JoinCwmInTbeCommandHandler>(),
        scope.get<JoinPublicCwmCommandHandler>(),
        scope.get()
    )
