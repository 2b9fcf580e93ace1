/*
 * Registers Koin singletons for the Space desktop integration: a named path to the app's JSON
 * settings file, chosen per OS, and three handlers. The disabler and the built-in enabler both
 * receive that path, the file system and applyAutoUpdateDisabledValue. Each `bind` also exposes a
 * handler under a tool interface, so it can be looked up by that type.
 */
package com.jetbrains.toolbox.spaceDesktop

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val spaceDesktopModule = module {
  single<Path>(named("spaceDesktopConfigPath")) {
    // On Windows and Linux, APPDATA or XDG_CONFIG_HOME is used when set, or else a home-relative
    // default. For example, on Linux with XDG_CONFIG_HOME unset, this yields ~/.config/JetBrains
    // Space/jetbrains-space.json.
    val appData = when (get<OS.Type>()) {
      OS.Type.Windows -> System.getenv("APPDATA")?.nullIfBlank?.toPath() ?: (StandardPaths.home / "AppData" / "Roaming")
      OS.Type.Mac -> StandardPaths.home / "Library" / "Application Support"
      OS.Type.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath() ?: (StandardPaths.home / ".config")
    }
    val userData = appData / "JetBrains Space"
    userData / "jetbrains-space.json"
  }

  single {
    // Also resolvable as ToolRefreshHandler because of the bind below.
    SpaceDesktopBuiltInAutoUpdateDisabler(
      applyAutoUpdateEnabledToJson = ::applyAutoUpdateDisabledValue,
      spaceDesktopConfigPath = get<Path>(named("spaceDesktopConfigPath")),
      fileSystem = get()
    )
  } bind ToolRefreshHandler::class

  single {
    // Uses the same qualified path singleton as the disabler, so both handlers read and write one
    // file.
    SpaceDesktopBuiltInAutoUpdateEnabler(
      toolManager = get(),
      applyAutoUpdateEnabledToJson = ::applyAutoUpdateDisabledValue,
      spaceDesktopConfigPath = get<Path>(named("spaceDesktopConfigPath")),
      fileSystem = get(),
    )
  } bind ToolUninstallHandler::class

  single {
    SpaceDesktopToolboxAutoUpdateEnabler()
  } bind ToolConfigurator::class
}
