/*
 * Registers the air core singletons with Koin: the status manager built from injected
 * dependencies, and the path-resolver object.
 */
package com.jetbrains.toolbox.air.core

import com.jetbrains.toolbox.air.AirDirectoriesPathResolver
import com.jetbrains.toolbox.air.AirStatusManager
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val airCoreModule: Module = module {
    single {
        AirStatusManagerImpl(
            fileSystem = get(),
            toolManager = get(),
            backgroundTaskScheduler = get(),
            scope = get(),
        )
    } binds arrayOf(AirStatusManager::class)

    single { AirDirectoriesPathResolverImpl } bind AirDirectoriesPathResolver::class

    // The named logs-provider binding reuses the resolver singleton, so lookups qualified as air
    // get that same object.
    single<ToolLogsDirectoryProvider>(qualifier = named("air")) { get<AirDirectoriesPathResolverImpl>() }
}
