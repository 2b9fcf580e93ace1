/*
 * Wires AIR project support into Koin: a shared scanner over the okio FileSystem feeds the
 * detector, and the detector and launch-method updater draw on the same tool manager, tool facade
 * and coroutine scope.
 */
package com.jetbrains.toolbox.project.air

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectModelUpdater
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val projectAirModule = module {

    // Created once on first request and reused by the detector.
    single {
        AirProjectScanner(get<FileSystem>())
    }

    // Keyed by the concrete class so other ProjectDetector bindings can coexist; lookups need this
    // same qualifier.
    single<ProjectDetector>(qualifier = TypeQualifier(AirProjectDetector::class)) {
        AirProjectDetector(
            projectScanner = get<AirProjectScanner>(),
            airToolFacade = get<AvailableToolsFacade>(),
            toolManager = get<ToolManager>(),
            fileSystemWatcher = get<FileSystemWatcher>(),
            projectRefreshTrigger = get<ProjectRefreshTrigger>(),
            scope = get<CoroutineScope>(),
        )
    }

    // Qualified the same way, which keeps it apart from other ProjectModelUpdater bindings.
    single<ProjectModelUpdater>(qualifier = TypeQualifier(AirLaunchMethodUpdater::class)) {
        AirLaunchMethodUpdater(
            toolManager = get<ToolManager>(),
            airToolFacade = get<AvailableToolsFacade>(),
            settingsManager = get<SettingsManager>(),
            scope = get<CoroutineScope>(),
        )
    }
}
