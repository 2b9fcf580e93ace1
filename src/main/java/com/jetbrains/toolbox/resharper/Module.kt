package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.resharper.hive.HiveManager
import com.jetbrains.toolbox.resharper.hive.HiveManagerImpl
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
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
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

private val resharperSerializersModule = module {
    // Only on Windows; elsewhere this module registers nothing.
    if (OS.isWindows()) {
        // A factory gives a new registrar on every lookup.
        factory { ReSharperExtensionRegistrar() } bind ExtensionRegistrar::class
    }
}

val resharperModule = module {
    includes(resharperSerializersModule)
    if (OS.isWindows()) {
        // A single gives one enumerator for the whole application. The Visual Studio detectors
        // below resolve against it.
        single<VisualStudio2017PlusEnumerator>() { VisualStudio2017PlusEnumeratorImpl() }
        single<VisualStudioDetector>() {
            // The list puts the 2017-and-newer detector ahead of the 2015-and-older one.
            CompositeVisualStudioDetector(
                listOf(
                    VisualStudio2017PlusDetector(get(), get()),
                    VisualStudio2015MinusDetector(get(), get())
                )
            )
        }
        single<DotNetToolDetector>() {
            DotNetToolDetectorImpl(
                get(),
                get()
            )
        }

        single<DotNetToolExecutableNameResolver>() {
            DotNetToolExecutableNameResolverImpl(
                get()
            )
        }

        // The handler can be looked up by its own type and also through ToolRefreshHandler.
        single { ReSharperRefreshHandler(get(), get(), get()) } bind ToolRefreshHandler::class

        val nilQualifier = named("nil")

        // The binding returns the object itself. binds makes that same instance answer
        // ActiveBuildStorage and HiveStorage lookups as well.
        single<ReSharperSettingsStorage>(nilQualifier) {
            ReSharperSettingsStorage
        }.binds(arrayOf(ActiveBuildStorage::class, HiveStorage::class))

        // Its one dependency is resolved without a qualifier, although the provider itself is
        // reachable only under "nil".
        single<InstalledReSharperToolsProvider<ReSharperToolExtension>>(nilQualifier) {
            InstalledReSharperToolsProviderImpl(
                get()
            )
        }

        // Qualified get calls only match definitions with the same qualifier, so a plain get()
        // cannot reach anything declared under "nil".
        single<HiveManager<ReSharperToolExtension>>(nilQualifier) {
            HiveManagerImpl(
                get(nilQualifier),
                get(nilQualifier)
            )
        }

        single<ReSharperInstaller<ReSharperToolExtension>>(nilQualifier) {
            // The first two arguments come from the "nil" graph. The third is resolved without a
            // qualifier, which is the same definition the legacy installer gets.
            ReSharperInstallerImpl(
                get(nilQualifier),
                get(nilQualifier),
                get()
            )
        }

        // Tool installs go through the "nil" installer. The legacy installer is not reached from
        // here.
        single {
            ReSharperToolInstaller(
                get(nilQualifier)
            )
        } bind ToolInstaller::class

        // Uninstalls use the same "nil" installer as installs.
        single {
            ReSharperToolUninstallHandler(
                get(nilQualifier)
            )
        } bind ToolUninstallHandler::class

        val legacyQualifier = named("legacy")

        // Every dependency here is looked up under "legacy", so this graph never receives the
        // "nil"-qualified instances above.
        single<HiveManager<ReSharperToolExtension>>(legacyQualifier) {
            // This mirrors the "nil" HiveManager, but both of its storages must be found under
            // "legacy".
            HiveManagerImpl(
                get(legacyQualifier),
                get(legacyQualifier)
            )
        }

        single<ReSharperInstaller<ReSharperToolExtension>>(legacyQualifier) {
            ReSharperInstallerImpl(
                get(legacyQualifier),
                get(legacyQualifier),
                get()
            )
        }
    }
}
