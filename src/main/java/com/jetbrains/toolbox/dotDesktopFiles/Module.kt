/*
 * Wires the Linux .desktop-file integration into Koin. It provides a registrar, an accessor that
 * scans the application directories, a refresher, an uninstall handler and a name generator. The
 * refresher and uninstall handler share two named paths, and the uninstall handler also gets a
 * shared icon-cache updater. Every definition sits behind an OS.isLinux() check, so on other
 * systems these modules register nothing.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import java.io.IOException
import okio.FileSystem
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

// Every .desktop file of the applications directories, with its entries; the accessor looks for
// other files that claim the same window class.
private fun FileSystem.forEachFoundDesktopFile(task: (path: Path, entries: Map<String, String>) -> Unit) {
  // A directory that listOrNull returns null for is skipped, and only names ending in ".desktop"
  // are parsed.
  StandardPaths.applicationDirs.forEach { directory ->
    listOrNull(directory)?.filter { it.name.endsWith(".desktop") }?.forEach { path ->
      try {
        // The task runs only after the whole file parses, so it never sees partial entries.
        task(path, parseDotDesktopFile(path))
      } catch (e: IOException) {
        // An IOException skips only this file, and the scan goes on with the next one.
        Logger.warn("Couldn't parse .desktop file '$path': ${e.message}")
      }
    }
  }
}

private val dotDesktopFilesSerializersModule = module {
  if (OS.isLinux()) {
    // factory builds a new registrar on every lookup, found through the ExtensionRegistrar
    // binding.
    factory {
      DotDesktopFileExtensionRegistrar()
    } bind ExtensionRegistrar::class
  }
}

val dotDesktopAccessorModule = module {
  if (OS.isLinux()) {
    // ProcessRunner is resolved once, when this singleton is built, and the returned lambda reuses
    // it on every call to updateIconCache.
    single<() -> Unit>(named("updateIconCache")) { val processRunner = get<ProcessRunner>(); { updateIconCache(processRunner) } }
    single<DotDesktopAccessor> {
      DotDesktopAccessorImpl(
        fileSystem = get(),
        updateIconCache = get(named("updateIconCache")),
        forEachFoundDesktopFile = get<FileSystem>()::forEachFoundDesktopFile,
        inTest = false,
      )
    }
  }
}

val dotDesktopFilesModule = module {
  includes(dotDesktopFilesSerializersModule, dotDesktopAccessorModule)

  if (OS.isLinux()) {
    single<Path>(named("dotDesktopFileCommonPath")) { StandardPaths.applicationsLocationFile }
    // The icons cache lives in a "dotDesktopIcons" directory under the Toolbox data location.
    single<Path>(named("dotDesktopIconsCachePath")) { get<WellKnownPaths>().toolboxDataLocation.resolve("dotDesktopIcons")}
    single<() -> Unit>(named("updateIconCache")) { val processRunner = get<ProcessRunner>(); { updateIconCache(processRunner) } }
    single<DotDesktopAccessor> {
      DotDesktopAccessorImpl(
        fileSystem = get(),
        updateIconCache = get(named("updateIconCache")),
        forEachFoundDesktopFile = get<FileSystem>()::forEachFoundDesktopFile,
        inTest = false,
      )
    }

    single {
      // The unnamed get() calls are resolved by parameter type, so their order must follow the
      // constructor.
      DotDesktopFileRefresher(
        get<AvailableToolsFacade>(),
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
      DotDesktopFileNameGenerator()
    } bind ToolConfigurator::class
  }
}
