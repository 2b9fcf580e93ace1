/*
 * Wires the IntelliJ tool support into Koin dependency injection. It decides which concrete class
 * backs each interface and which general tool extension points each class also serves, such as
 * installers, configurators, refresh, reset, uninstall, status and log collection. Singletons in
 * the lazy module are built on first lookup. The three in the eager module are built when the Koin
 * application starts, and they pull their dependencies out of the lazy module at that moment. Each
 * get() resolves a constructor argument by its parameter type, so every such type needs a
 * definition among the loaded modules.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.notifications.IntelliJLocalAddressInfoProviderImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifier
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifierImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManagerImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManagerImpl
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloaderImpl
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller as IntellijPluginInstaller
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginInstallerImpl
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetectorImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManagerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUpdater
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.tools.ToolStatusProvider
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Uses factory rather than single, so every lookup of ExtensionRegistrar gets a fresh
 * IntelliJExtensionRegistrar.
 */
private val intellijSerializersModule = module {
    factory { IntelliJExtensionRegistrar() } bind ExtensionRegistrar::class
}

/**
 * Singletons here are created on first resolution. They can also be created early when an eager
 * definition below depends on them.
 */
private val lazyIntellijModule = module {
    includes(intellijSerializersModule)

    single<IntelliJLocalAddressInfoProvider> { IntelliJLocalAddressInfoProviderImpl(get(), get()) }
    single<VmOptionsManager> { VmOptionsManagerImpl(get(), get()) }
    // The second argument resolves only against a definition registered with the portsDirectory
    // qualifier. An unqualified definition of the same type does not match.
    single<VmOptionsValidator> { VmOptionsValidator(get(), get(named("portsDirectory"))) }
    single<IntelliJInstallStepAdjuster> { IntelliJInstallStepAdjuster(get(), get()) } bind InstallStepAdjuster::class
    // CustomVmOptionsRenamer and IntelliJConfigurator are both bound to ToolRefreshHandler, so
    // that type has two bindings in this module.
    single<CustomVmOptionsRenamer> { CustomVmOptionsRenamer(get()) } bind ToolRefreshHandler::class
    single<IntelliJConfigurator> {
        // The type argument on get is required because only the provider's state is passed, and
        // Kotlin cannot infer the provider type from a member access.
        IntelliJConfigurator(
            get<AvailableToolProvider>().state,
            get(),
            get(),
            get()
        )
    } binds arrayOf(ToolConfigurator::class, ToolRefreshHandler::class)
    // This is the second definition bound to ToolConfigurator, alongside IntelliJConfigurator
    // above.
    single<IntelliJLocalizer> {
        IntelliJLocalizer(
            get(),
            get<AvailableToolProvider>().state,
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    } bind ToolConfigurator::class
    single<IntelliJResetSettingsHandler> {
        IntelliJResetSettingsHandler(get(), get(), get(), get())
    } bind ResetToolSettingsHandler::class

    single<IntelliJNotifier> { IntelliJNotifierImpl(get()) }
    single<IntelliJResponseManager> { IntelliJResponseManagerImpl(get()) }
    single<IntelliJToolInstaller> { IntelliJToolInstaller() } bind ToolInstaller::class
    // This and the previous definition are both bound to ToolInstaller.
    single<IntelliJToolConfigImporter> { IntelliJToolConfigImporter(get(), get()) } bind ToolInstaller::class
    single<IntelliJUninstallHandler> { IntelliJUninstallHandler(get()) } bind ToolUninstallHandler::class
    single<IntellijDirectoriesPathResolver> { IntellijDirectoriesPathResolverImpl(get()) }
    single<IntellijPluginVersionDetector> { IntellijPluginVersionDetectorImpl(get()) }
    single<IntellijPluginInstaller> { IntellijPluginInstallerImpl(get(), get()) }
    single<IntelliJDisabledPluginsManager> { IntelliJDisabledPluginsManagerImpl(get(), get()) }
    single<IntelliJPluginDownloader> { IntelliJPluginDownloaderImpl(get(), get(), get()) }
    // The definition is registered under the implementation type and bound to two more types.
    // Resolving any of the three returns the same instance.
    single<IntelliJStatusManagerImpl> {
        IntelliJStatusManagerImpl(get(), get(), get())
    } binds arrayOf(IntelliJStatusManager::class, ToolStatusProvider::class)

    single<IntelliJLogCollector> { IntelliJLogCollector(get(), get(), get()) } bind ToolSpecificLogCollector::class
    single<IntelliJSplitModeHelper> { IntelliJSplitModeHelperImpl(get(), get<AvailableToolProvider>().state) }
    single<ToolWelcomeScreenHelper> { IntelliJWelcomeScreenHelper(get<ToolLauncher>()) }
    // The OS check runs once, when this singleton is created. The returned provider computes the
    // path each time it is called, so it reads the environment at call time.
    single<ExecutablePathProvider> {
        // The when is used as a value, so its branches must cover every OS.Type value. A new value
        // would need its own branch here.
        when (val type = OS.type) {
            OS.Type.Windows, OS.Type.Mac -> ExecutablePathProvider {
                com.jetbrains.toolbox.OS.getApplicationExecutable(type).toString()
            }
            // When running as an AppImage, the image file itself is the executable to launch
            OS.Type.Linux -> ExecutablePathProvider {
                // An unset, empty or whitespace-only APPIMAGE falls back to the normal executable.
                // For example, "  " is treated like null.
                System.getenv("APPIMAGE").takeUnless(String?::isNullOrBlank)
                    ?: com.jetbrains.toolbox.OS.getApplicationExecutable(type).toString()
            }
        }
    }
}

/**
 * createdAtStart makes Koin instantiate these three when the application starts, which also
 * resolves every dependency they request at that point.
 */
private val eagerIntellijModule = module {
    single<IntelliJSettingsUpdater>(createdAtStart = true) { VmOptionsUpdater(get(), get(), get(), get(), get()) }
    single<IntelliJUpdateNotifier>(createdAtStart = true) { IntelliJUpdateNotifier(get(), get(), get(), get(), get()) }
    single<VmOptionsSynchronizer>(createdAtStart = true) { VmOptionsSynchronizerImpl(get(), get()) }
}

/**
 * This is the only public module. Loading it brings in the serializer module as well, through the
 * lazy module's includes.
 */
val intellijModule = module {
    includes(lazyIntellijModule)
    includes(eagerIntellijModule)
}
