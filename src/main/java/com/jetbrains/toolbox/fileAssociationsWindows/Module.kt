/*
 * Builds the Koin modules that wire in Windows file-association support. Every definition sits
 * behind OS.isWindows(), so on other platforms both modules are empty. The public module includes
 * the registrar module, so loading it alone brings in both. Its handlers get WindowsAssociations
 * from the same container.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Shell32
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.koin.dsl.bind
import org.koin.dsl.module

private val fileAssociationsWindowsSerializersModule = module {
  if (OS.isWindows()) {
    // A factory, so each lookup of ExtensionRegistrar creates a new registrar instance.
    factory {
      WindowsProgIdExtensionRegistrar()
    } bind ExtensionRegistrar::class
  }
}

val fileAssociationsWindowsModule = module {
  includes(fileAssociationsWindowsSerializersModule)
  if (OS.isWindows()) {
    // Bound as the WindowsAssociations interface so the handlers below share this one
    // instance.
    single<WindowsAssociations> {
      WindowsAssociationsImpl(
        win32Registry = get(),
        win32Shell32 = Win32Shell32.INSTANCE,
        fileSystem = get(),
      )
    }
    single {
      // The settings object is read from SettingsManager only once, when this singleton is first
      // created.
      WindowsAssociationsRefreshHandler(
        windowsAssociations = get(),
        settings = get<SettingsManager>().settings,
      )
    } bind ToolRefreshHandler::class
    single {
      WindowsAssociationsUninstallHandler(
        windowsAssociations = get(),
      )
    } bind ToolUninstallHandler::class
    single {
      WindowsProgIdGenerator()
    } bind ToolConfigurator::class
  }
}
