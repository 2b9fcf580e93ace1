/*
 * Koin module that adds a Visual Studio project detector and a Rider launch-method updater, bound
 * to the shared ProjectDetector and ProjectModelUpdater interfaces.
 */
package com.jetbrains.toolbox.project.vs

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectModelUpdater
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.dsl.bind
import org.koin.dsl.module

val projectVisualStudioModule = module {
    // This is checked once, when the module is built; on other systems the module declares
    // nothing.
    if (OS.isWindows()) {
        single {
            VisualStudioProjectDetector(get(), get(), get(), get(), get(), get(), get(), get())
        } bind ProjectDetector::class
        single { RiderLaunchMethodUpdater(get(), get<AvailableToolProvider>().state, get()) } bind ProjectModelUpdater::class
    }
}
