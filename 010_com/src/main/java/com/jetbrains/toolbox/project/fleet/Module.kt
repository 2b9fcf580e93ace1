/*
 * Koin module that registers Fleet project support as singletons, exposing the detector and
 * launch-method updater through the ProjectDetector and ProjectModelUpdater interfaces.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectModelUpdater
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.dsl.bind
import org.koin.dsl.module

val projectFleetModule = module {
    single {
        FleetProjectScanner(get())
    }
    single {
        // The detector gets the available-tool state directly; its other arguments are resolved by
        // type from the Koin graph.
        FleetProjectDetector(get(), get<AvailableToolProvider>().state, get(), get(), get(), get())
    } bind ProjectDetector::class

    single { FleetLaunchMethodUpdater(get(), get<AvailableToolProvider>().state, get()) } bind ProjectModelUpdater::class
}
