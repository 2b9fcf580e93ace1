/*
 * Builds state workers from a Koin scope: each private factory resolves the worker's collaborators
 * from the receiving Scope and passes them to its constructor by name. Plain get() needs a
 * matching definition, while getOrNull and getAll tolerate absent or multiple ones. The factories
 * share no state and can run in any order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.CheckingInstantUpdateEligibilityStateWorker
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.ConfiguringForInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.PendingInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.PreparingForInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.SelfUpdatePendingStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * plistFileParser uses getOrNull, so the worker is built with null when the scope has no parser;
 * every other get() here throws if its definition is missing.
 */
private fun Scope.createSelfUpdateStateWorker(
    parametersHolder: ParametersHolder,
) = SelfUpdateStateWorker(
    cmd = get(),
    fileSystem = get(),
    processLauncher = get(),
    windowManager = get(),
    ourOS = get(),
    exitTrigger = get(),
    integrationManager = get(),
    plistFileParser = getOrNull(),
)

private fun Scope.createSelfUpdatePendingStateWorker(
    parametersHolder: ParametersHolder,
) = SelfUpdatePendingStateWorker(
    backgroundTaskScheduler = get(),
    restartInhibitor = get(),
    applicationBackgroundState = get(),
)

private fun Scope.createUpdatePendingStateWorker(parametersHolder: ParametersHolder) = UpdatePendingStateWorker(
    uninstaller = get(),
    processRunner = get(),
)

/**
 * The only dependency, changeOptionsCalculator, is resolved afresh on each call.
 */
private fun Scope.createRefreshingPendingUpdateStateWorker(parametersHolder: ParametersHolder) =
    RefreshingPendingUpdateStateWorker(changeOptionsCalculator = get())

/**
 * Nothing is resolved from the scope, so creation cannot fail on a missing definition.
 */
private fun Scope.createConfigurationPendingStateWorker(
    parametersHolder: ParametersHolder,
) = ConfigurationPendingStateWorker()

/**
 * The settings property is read from SettingsManager once here, so the worker keeps the value
 * returned at construction, not the manager.
 */
private fun Scope.createCheckingInstantUpdateEligibilityStateWorker(
    parametersHolder: ParametersHolder,
) = CheckingInstantUpdateEligibilityStateWorker(
    settings = get<SettingsManager>().settings,
    toolManagerProvider = get(),
    directoriesPathResolver = get(),
    localToolScanner = get(),
    toolInstanceHelper = get(),
)

/**
 * getAll collects every installer definition in the scope; with none registered the list is empty
 * rather than an error.
 */
private fun Scope.createPreparingForInstantUpdateStateWorker(
    parametersHolder: ParametersHolder,
): PreparingForInstantUpdateStateWorker = PreparingForInstantUpdateStateWorker(
    vmOptionsManager = get(),
    directoriesPathResolver = get(),
    workingCopyManager = get(),
    fileSystem = get(),
    toolInstallers = getAll(),
)

/**
 * If the scope holds three configurators and two are ToolUpdateConfigurator, only those two reach
 * the worker.
 */
private fun Scope.createConfiguringForInstantUpdateStateWorker(
    parametersHolder: ParametersHolder,
): ConfiguringForInstantUpdateStateWorker = ConfiguringForInstantUpdateStateWorker(
    getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>(),
)

/**
 * Both dependencies are required; get() throws if either is undefined.
 */
private fun Scope.createPendingInstantUpdateStateWorker(
    parametersHolder: ParametersHolder,
) = PendingInstantUpdateStateWorker(
    uninstaller = get(),
    pmProvider = get(),
)
