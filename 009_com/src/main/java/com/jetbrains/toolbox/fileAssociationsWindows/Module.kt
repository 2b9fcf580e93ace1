package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Shell32
import com.jetbrains.toolbox.manager.SettingsManager
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.koin.dsl.bind
import org.koin.dsl.module

private val fileAssociationsWindowsSerializersModule = module {
  // Registered only on Windows; elsewhere this module is empty and no ExtensionRegistrar comes
  // from it.
  if (OS.isWindows()) {
    // Factory, not single: each lookup builds a new registrar.
    factory {
      WindowsProgIdExtensionRegistrar()
    } bind ExtensionRegistrar::class
  }
}

val fileAssociationsWindowsModule = module {
  includes(fileAssociationsWindowsSerializersModule)
  if (OS.isWindows()) {
    // Bound as the WindowsAssociations interface so the handlers and updater below share this one
    // instance.
    single<WindowsAssociations> {
      WindowsAssociationsImpl(
        registry = get(),
        shell32 = Win32Shell32.INSTANCE,
        fileSystem = get(),
      )
    }
    single {
      WindowsAssociationsRefreshHandler(
        windowsAssociations = get(),
        settingsManager = get<SettingsManager>().settings,
        fileSystem = get(),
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
    // Built eagerly when Koin starts rather than on first lookup.
    single(createdAtStart = true) {
      WindowsFileAssociationsUpdater(
        channelSettingsManager = get(),
        localApplicationsHistoryHolder = get(),
        remoteApplicationsAccess = get(),
        localFeedItemsProvider = get(),
        windowsAssociations = get<WindowsAssociations>(),
        settingsManager = get(),
        coroutineContext = get(),
      )
    }
  }
}
