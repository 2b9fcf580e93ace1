/*
 * Registers Koin singletons for project management: five updaters are each bound to
 * ProjectModelUpdater so they can be collected as a group, and the default ProjectManager draws on
 * collected instances plus the available-tool state.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The DI module for project management.
 */
val projectModule = module {
    // The bind adds this instance to ProjectModelUpdater lookups, so getAll() of that type
    // includes it.
    single {
        ProjectExistenceCheckUpdater(get(), get<CoroutineScope>())
    } bind ProjectModelUpdater::class

    single {
        VcsRootModelUpdater(get())
    } bind ProjectModelUpdater::class

    single {
        InstalledToolLaunchMethodUpdater(
            get(),
            get<AvailableToolProvider>().state,
            get(),
            get<CoroutineScope>()
        )
    } bind ProjectModelUpdater::class

    single {
        AvailableToolLaunchMethodUpdater(
            get<AvailableToolProvider>().state,
            get<CoroutineScope>()
        )
    } bind ProjectModelUpdater::class

    single {
        CustomLaunchMethodUpdater(get())
    } bind ProjectModelUpdater::class

    single<ProjectRefreshTrigger> {
        ProjectRefreshTriggerImpl()
    }

    single<ProjectManager> {
        ProjectManagerImpl(
            getAll(),
            getAll(),
            get(),
            get(),
            get<AvailableToolProvider>().state
        )
    }

    // The "local" qualifier keeps this ProjectManager apart from the unqualified one; callers must
    // request that name to receive it.
    single<ProjectManager>(named("local")) {
        LocalProjectManager(get())
    }

    single<ProjectLogCollector>(named("local")) {
        DummyProjectLogCollector
    }
}
