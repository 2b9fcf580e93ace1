/*
 * Wires the project subsystem into Koin as singletons: five updater classes are each registered
 * under the shared ProjectModelUpdater type, and the project manager is built from all of them,
 * every ProjectDetector binding, the refresh trigger, the tool launcher and the available-tool
 * state.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import okio.FileSystem
import org.koin.dsl.bind
import org.koin.dsl.module

val projectModule = module {
    // The bind to ProjectModelUpdater is what lets getAll below collect this instance; without it
    // the updater is resolvable only by its own class.
    single { ProjectExistenceCheckUpdater(get<FileSystem>()) } bind ProjectModelUpdater::class
    single { VcsRootModelUpdater(get<FileSystem>()) } bind ProjectModelUpdater::class
    single { InstalledToolLaunchMethodUpdater(get<ToolManagerProvider>(), get<AvailableToolProvider>().state, get<SettingsManager>()) } bind ProjectModelUpdater::class
    single { AvailableToolLaunchMethodUpdater(get<AvailableToolProvider>().state) } bind ProjectModelUpdater::class
    single { CustomLaunchMethodUpdater(get<SettingsManager>()) } bind ProjectModelUpdater::class
    single { ProjectRefreshTriggerImpl() } bind ProjectRefreshTrigger::class
    single {
        ProjectManagerImpl(
            getAll<ProjectDetector>(),
            getAll<ProjectModelUpdater>(),
            get<ProjectRefreshTrigger>(),
            get<ToolLauncher>(),
            get<AvailableToolProvider>().state,
        ) as ProjectManager
    }
}
