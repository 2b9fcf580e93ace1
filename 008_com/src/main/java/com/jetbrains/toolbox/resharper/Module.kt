package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.resharper.hive.HiveManager
import com.jetbrains.toolbox.resharper.hive.HiveManagerImpl
import com.jetbrains.toolbox.resharper.HiveStorage
import com.jetbrains.toolbox.resharper.vs.CompositeVisualStudioDetector
import com.jetbrains.toolbox.resharper.vs.VisualStudio2015MinusDetector
import com.jetbrains.toolbox.resharper.vs.VisualStudio2017PlusDetector
import com.jetbrains.toolbox.resharper.vs.VisualStudio2017PlusEnumerator
import com.jetbrains.toolbox.resharper.vs.VisualStudio2017PlusEnumeratorImpl
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

private val resharperSerializersModule = module {
  if (OS.isWindows()) {
    // A factory builds a new registrar on every lookup, and binding it to ExtensionRegistrar lets
    // it be found under that interface.
    factory { ReSharperExtensionRegistrar() } bind ExtensionRegistrar::class
  }
}

val resharperModule = module {
  includes(resharperSerializersModule)
  if (OS.isWindows()) {
    singleOf<VisualStudio2017PlusEnumerator>(::VisualStudio2017PlusEnumeratorImpl)

    // Newer installations are found through the enumerator, older ones through the registry
    single<VisualStudioDetector> {
      // Each get() is resolved by the expected parameter type, so those types must be registered
      // in a loaded module before this detector is first requested.
      CompositeVisualStudioDetector(
        listOf(
          VisualStudio2017PlusDetector(get(), get()),
          VisualStudio2015MinusDetector(get(), get()),
        )
      )
    }

    singleOf<DotNetToolDetector>(::DotNetToolDetectorImpl)
    singleOf<DotNetToolExecutableNameResolver>(::DotNetToolExecutableNameResolverImpl)
    singleOf(::ReSharperRefreshHandler) bind ToolRefreshHandler::class
    // One settings instance answers lookups for its own type and for both storage interfaces, so
    // they share state.
    singleOf(::ReSharperSettingsStorage) binds arrayOf(ActiveBuildStorage::class, HiveStorage::class)
    singleOf<InstalledReSharperToolsProvider>(::InstalledReSharperToolsProviderImpl)
    singleOf<HiveManager>(::HiveManagerImpl)
    singleOf<ReSharperInstaller>(::ReSharperInstallerImpl)
    singleOf(::ReSharperToolInstaller) bind ToolInstaller::class
    singleOf(::ReSharperToolUninstallHandler) bind ToolUninstallHandler::class
  }
}
