/*
 * Registers the IntelliJ-specific services with Koin dependency injection and exposes them through
 * the single public `intellijModule`. It is split into a lazy module, whose singletons are built
 * on first request, and an eager module, whose definitions are built when Koin starts. Several
 * implementations share one interface, such as `ToolInstaller`, `ToolConfigurator` or
 * `ToolRefreshHandler`, so a lookup of all bindings for that type returns each of them. Some
 * definitions receive `AvailableToolProvider.state` rather than the provider itself.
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
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

private val intellijSerializersModule = module {
    // `factoryOf` builds a new registrar on every resolution, unlike the `single` definitions
    // below, which share one instance.
    factoryOf(::IntelliJExtensionRegistrar) bind ExtensionRegistrar::class
}

private val lazyIntellijModule = module {
    includes(intellijSerializersModule)
    single<IntelliJLocalAddressInfoProvider> { IntelliJLocalAddressInfoProviderImpl(get(), get()) }
    single<VmOptionsManager> { VmOptionsManagerImpl(get(), get()) }
    // The second argument is looked up by the qualifier "portsDirectory", so a definition under
    // exactly that name must exist when the validator is first created.
    single { VmOptionsValidator(get(), get(named("portsDirectory"))) }
    singleOf(::IntelliJInstallStepAdjuster) bind InstallStepAdjuster::class
    singleOf(::CustomVmOptionsRenamer) bind ToolRefreshHandler::class
    // One configurator instance answers for both `ToolConfigurator` and `ToolRefreshHandler`, so
    // state it holds is shared between the two roles.
    single {
        IntelliJConfigurator(get<AvailableToolProvider>().state, get(), get(), get())
    } binds arrayOf(ToolConfigurator::class, ToolRefreshHandler::class)
    single {
        IntelliJLocalizer(get(), get<AvailableToolProvider>().state, get(), get(), get(), get(), get())
    } bind (ToolConfigurator::class)
    singleOf(::IntelliJResetSettingsHandler) bind (ResetToolSettingsHandler::class)
    single<IntelliJNotifier> { IntelliJNotifierImpl(get()) }
    single<IntelliJResponseManager> { IntelliJResponseManagerImpl(get()) }
    // This and the next definition are both bound to `ToolInstaller`, so resolving every
    // `ToolInstaller` yields both the installer and the config importer.
    singleOf(::IntelliJToolInstaller) bind (ToolInstaller::class)
    singleOf(::IntelliJToolConfigImporter) bind (ToolInstaller::class)
    singleOf(::IntelliJUninstallHandler) bind (ToolUninstallHandler::class)
    single<IntellijDirectoriesPathResolver> { IntellijDirectoriesPathResolverImpl(get()) }
    single<IntellijPluginVersionDetector> { IntellijPluginVersionDetectorImpl(get()) }
    single<IntellijPluginInstaller> { IntellijPluginInstallerImpl(get(), get()) }
    single<IntelliJDisabledPluginsManager> { IntelliJDisabledPluginsManagerImpl(get(), get()) }
    // A single status manager instance is returned whether callers ask for `IntelliJStatusManager`
    // or `ToolStatusProvider`.
    singleOf(::IntelliJStatusManagerImpl) binds arrayOf(
        IntelliJStatusManager::class,
        ToolStatusProvider::class
    )
    singleOf(::IntelliJLogCollector) bind (ToolSpecificLogCollector::class)
    single<IntelliJSplitModeHelper> { IntelliJSplitModeHelperImpl(get(), get<AvailableToolProvider>().state) }
    single<ExecutablePathProvider> {

        // The OS type is read once, when the singleton is created, while each returned lambda
        // computes its path every time it is invoked.
        val type = OS.type
        when (type) {
            OS.Type.Windows, OS.Type.Mac -> ExecutablePathProvider {
                com.jetbrains.toolbox.OS.getApplicationExecutable(type).toString()
            }
            // When running from an AppImage, the launchable path is the AppImage itself
            OS.Type.Linux -> ExecutablePathProvider {
                // An unset or blank `APPIMAGE` falls through to the regular Linux executable path.
                System.getenv("APPIMAGE")?.takeIf { it.isNotBlank() }
                    ?: com.jetbrains.toolbox.OS.getApplicationExecutable(type).toString()
            }
        }
    }
}

private val eagerIntellijModule = module {
    // `createdAtStart` makes Koin build this updater at startup, which also creates its
    // dependencies from the lazy module at that time.
    single(createdAtStart = true) {
        VmOptionsUpdater(get(), get(), get(), get(), get())
    } bind IntelliJSettingsUpdater::class
    single(createdAtStart = true) {
        IntelliJUpdateNotifier(get(), get(), get(), get(), get())
    }
    // Both constructor arguments are resolved by type, with the named parameters only labelling
    // them.
    single<VmOptionsSynchronizer>(createdAtStart = true) {
        VmOptionsSynchronizerImpl(
            toolManager = get(),
            configurator = get()
        )
    }
}

/**
 * Including both modules here means that loading `intellijModule` alone registers every definition
 * above, the serializer module included.
 */
val intellijModule = module {
    includes(lazyIntellijModule)
    includes(eagerIntellijModule)
}
