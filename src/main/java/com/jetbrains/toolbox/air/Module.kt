package com.jetbrains.toolbox.air

import com.jetbrains.toolbox.air.core.AirDirectoriesPathResolverImpl
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The Air package's services whose implementations the tree holds: where an installed Air keeps its
 * files, also serving as the "air" tools' logs provider. The status manager waits in airCoreModule.
 */
val airModule: Module = module {
  single { AirDirectoriesPathResolverImpl } bind AirDirectoriesPathResolver::class
  single<ToolLogsDirectoryProvider>(qualifier = named("air")) { get<AirDirectoriesPathResolverImpl>() }
}
