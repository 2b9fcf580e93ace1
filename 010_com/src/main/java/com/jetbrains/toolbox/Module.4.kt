/*
 * Registers, in a Koin lazy module, singleton definitions that wire the state workers, the
 * change-options calculator and the tool manager to their dependencies. Each single lambda runs at
 * most once, on the first request for its type, and takes its dependencies with get (one
 * definition) or getAll (every definition bound to that type). Because of this, declaration order
 * inside the block does not matter. Several definitions read the AvailableToolProvider state, the
 * Clock and the FileSystem from elsewhere in the container.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.io.FileWatcher
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.LazyToolManagerProvider
import com.jetbrains.toolbox.managers.RefreshingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.dsl.lazyModule

// Koin definitions of the core module's state workers, calculators and managers.
val lazyCoreModule = lazyModule {

    // Resolves ChangeOptionsCalculator, which is declared further down; this works because Koin
    // builds a single only when it is first asked for, after the whole module is loaded.
    single<RefreshingPendingUpdateStateWorker> { RefreshingPendingUpdateStateWorker(get<ChangeOptionsCalculator>()) }
    single<CancellingPendingUpdateStateWorker> { CancellingPendingUpdateStateWorker(get<FileSystem>()) }
    single<ApplyingConfiguratorStateWorker> { ApplyingConfiguratorStateWorker() }
    // getAll gathers every ResetToolSettingsHandler registered in any loaded module; if none are
    // registered, an empty list is passed.
    single<ResettingSettingsStateWorker> { ResettingSettingsStateWorker(getAll<ResetToolSettingsHandler>()) }
    single<UninstallStateWorker> { UninstallStateWorker(getAll<ToolUninstallHandler>(), get<ToolUninstaller>()) }

    // Bundles every registered ChannelStateWorker into one object, which ToolManagerImpl receives
    // as channelStateManager.
    single<ChannelStateWorkers> { ChannelStateWorkers(getAll<ChannelStateWorker>()) }

    single<SystemInfoProvider> { SystemInfoProviderImpl() }

    single<ChangeOptionsCalculator> {
        // allowPatches is passed as a derived state that follows settings.advanced.allowPatches,
        // so later settings changes reach the calculator without rebuilding it; fileSystem = get()
        // infers its type from the parameter.
        ChangeOptionsCalculator(
            availableToolsState = get<AvailableToolProvider>().state,
            environmentDescriptorProvider = get<EnvironmentDescriptorProvider>(),
            allowPatches = get<SettingsManager>().settings.mapState { it.advanced.allowPatches },
            clock = get<Clock>(),
            fileSystem = get(),
        )
    }

    // Tool Manager
    single<ToolManager> {
        // Reads the AvailableToolProvider state, as ChangeOptionsCalculator does, and takes the
        // shared CoroutineScope, Clock and OS.Type from the container.
        ToolManagerImpl(
            settingsManager = get<SettingsManager>(),
            toolUninstaller = get<ToolUninstaller>(),
            localToolPathManager = get<LocalToolPathManager>(),
            localToolProvider = get<LocalToolProvider>(),
            availableToolsState = get<AvailableToolProvider>().state,
            licenseAgreementManager = get<LicenseAgreementManager>(),
            fileSystem = get<FileSystem>(),
            channelFileHelper = get<ChannelFileHelper>(),
            toolInstanceHelper = get<ToolInstanceHelper>(),
            channelStateManager = get<ChannelStateWorkers>(),
            currentOS = get<OS.Type>(),
            clock = get<Clock>(),
            applicationsRefresher = get<ApplicationsRefresher>(),
            coroutineScope = get<CoroutineScope>(),
            environmentProvider = get<EnvironmentDescriptorProvider>(),
        )
    }

    single<FileSystemWatcher> { FileWatcher() }

    single<AppRestartInhibitor> { AppRestartInhibitorImpl() }

    // LazyToolManagerProvider is referenced without a constructor call, so that existing object
    // itself is registered as the singleton.
    single<LazyToolManagerProvider> { LazyToolManagerProvider }

    single<ToolboxVersionUpdateDialogManager> { ToolboxVersionUpdateDialogManager() }

}
