package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val dotDesktopFilesSerializersModule = module {
  // Registered only on Linux; elsewhere this module is empty and resolves no ExtensionRegistrar.
  if (OS.isLinux()) {
    factory {
      DotDesktopFileExtensionRegistrar()
    } bind ExtensionRegistrar::class
  }
}

val dotDesktopAccessorModule = module {
  if (OS.isLinux()) {
    // Registered as a plain () -> Unit, so only the qualifier tells it apart from other functions
    // of that type.
    single<() -> Unit>(named("updateIconCache")) { ::updateIconCache }
    single<DotDesktopAccessor> {
      DotDesktopAccessorImpl(
        fileSystem = get(),
        updateIconCache = get(named("updateIconCache")),
      )
    }
  }
}

val dotDesktopFilesModule = module {
  includes(dotDesktopFilesSerializersModule, dotDesktopAccessorModule)

  if (OS.isLinux()) {
    // The refresher and the uninstall handler both take these named paths, so they act on the same
    // directories.
    single<Path>(named("dotDesktopFileCommonPath")) { StandardPaths.applicationsLocationFile }
    single<Path>(named("dotDesktopIconsCachePath")) { get<WellKnownPaths>().toolboxDataLocation.resolve("dotDesktopIcons")}
    single<() -> Unit>(named("updateIconCache")) { ::updateIconCache }
    single<DotDesktopAccessor> {
      DotDesktopAccessorImpl(
        fileSystem = get(),
        updateIconCache = get(named("updateIconCache")),
      )
    }

    single {
      // Arguments are positional, so their order must follow the constructor's parameters.
      DotDesktopFileRefresher(
        get<AvailableToolProvider>().state,
        get(),
        get(),
        get(),
        get(named("dotDesktopFileCommonPath")),
        get(named("dotDesktopIconsCachePath")),
        get(),
      )
    } bind ToolRefreshHandler::class

    single {
      DotDesktopFileUninstallHandler(
        get(named("dotDesktopFileCommonPath")),
        get(named("dotDesktopIconsCachePath")),
        get(),
        get(named("updateIconCache")),
      )
    } bind ToolUninstallHandler::class

    single {
      DotDesktopFileNameGenerator(get<AvailableToolProvider>().state)
    } bind ToolConfigurator::class
  }
}
