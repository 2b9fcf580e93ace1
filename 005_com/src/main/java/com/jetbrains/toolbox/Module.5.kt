/*
 * Builds objects from a Koin scope: two instant-update state workers, whose constructor arguments
 * are fetched from the scope by type, and a dialog manager that needs nothing from it. Each
 * function returns a new instance every time it is called.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.lifecycle.AppLifecycleTrackerImpl
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.CancelingInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.PerformingInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.ToolCleanupManagerImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

private fun Scope.performingInstantUpdateStateWorker(parameters: ParametersHolder): PerformingInstantUpdateStateWorker {
    // Arguments are positional. The second is the settings value read from the SettingsManager in
    // scope, and each bare get() takes its type from the matching constructor parameter, so each
    // of those types must be resolvable in this scope.
    return PerformingInstantUpdateStateWorker(get(), get<SettingsManager>().settings, get(), get())
}

private fun Scope.cancelingInstantUpdateStateWorker(parameters: ParametersHolder): CancelingInstantUpdateStateWorker {
    // The single argument is resolved by the constructor's parameter type.
    return CancelingInstantUpdateStateWorker(get())
}

private fun Scope.toolboxVersionUpdateDialogManager(parameters: ParametersHolder): ToolboxVersionUpdateDialogManager {
    // No scope lookups are needed here.
    return ToolboxVersionUpdateDialogManager()
}
