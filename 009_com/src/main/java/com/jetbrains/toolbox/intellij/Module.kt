/*
 * Registers the IntelliJ support classes with Koin dependency injection in two groups: services
 * built only when first requested, and singletons that Koin creates as soon as it starts. The
 * public intellijModule includes both groups, and the lazy group pulls in the serializer module,
 * so loading intellijModule alone registers every definition here. Some entries also bind a shared
 * interface, so two classes are registered as ToolConfigurator and two as ToolInstaller.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.notifications.IntelliJLocalAddressInfoProviderImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifier
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifierImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManagerImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManagerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUpdater
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.module.Module
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

private val intellijSerializersModule: Module = module {
    // A factory builds a new registrar on every request, unlike the single definitions below,
    // which keep one instance.
    factory { IntelliJExtensionRegistrar() } bind ExtensionRegistrar::class
}


private val lazyIntellijModule = module {
    includes(intellijSerializersModule)

    single<IntellijAddressParser> { IntellijAddressParserImpl }

    // Each get() resolves a constructor argument by type, so those types must be declared in a
    // loaded module.
    single<IntelliJLocalAddressInfoProvider> { IntelliJLocalAddressInfoProviderImpl(get(), get()) }
    single<VmOptionsManager> { VmOptionsManagerImpl(get(), get()) }
    singleOf(::VmOptionsValidator)
    singleOf(::IntelliJInstallStepAdjuster) { bind<InstallStepAdjuster>() }
    // This receives the state of AvailableToolProvider rather than the provider itself, as the
    // localizer below does.
    single { IntelliJConfigurator(get<AvailableToolProvider>().state, get(), get(), get()) } bind ToolConfigurator::class
    single { IntelliJLocalizer(get(), get<AvailableToolProvider>().state, get(), get()) } bind ToolConfigurator::class
    singleOf(::IntelliJResetSettingsHandler) { bind<ResetToolSettingsHandler>() }

    single<IntelliJNotifier> { IntelliJNotifierImpl(get()) }
    single<IntelliJResponseManager> { IntelliJResponseManagerImpl(get()) }
    single<IntellijAddressParser> { IntellijAddressParserImpl }
    singleOf(::IntelliJToolInstaller) { bind<ToolInstaller>() }
    singleOf(::IntelliJToolConfigImporter) { bind<ToolInstaller>() }
    singleOf(::IntelliJUninstallHandler) { bind<ToolUninstallHandler>() }
    // The branch is chosen once, when the provider singleton is built, but each lambda computes
    // the path only when it is called.
    single<ExecutablePathProvider> {
        when (val osType = OS.type) {
            OS.Type.Windows, OS.Type.Mac -> ExecutablePathProvider {
                com.jetbrains.toolbox.OS.getApplicationExecutable(osType).absolutePath
            }

            // If APPIMAGE is set but blank, for example "  ", the isNotBlank check fails and the
            // installed executable path is used instead.
            OS.Type.Linux -> ExecutablePathProvider {
                // When running from an AppImage, its path is the one to launch
                System.getenv("APPIMAGE")?.let { if (it.isNotBlank()) return@ExecutablePathProvider it }
                com.jetbrains.toolbox.OS.getApplicationExecutable(osType).absolutePath
            }
        }
    }
}

private val eagerIntellijModule = module {
    // With createdAtStart = true, Koin builds these singletons at startup even if nothing ever
    // requests them.
    single(createdAtStart = true) { VmOptionsUpdater(get(), get(), get(), get(), get()) }
    single(createdAtStart = true) { IntelliJUpdateNotifier(get(), get(), get(), get(), get()) }
    // Only the transitions property of ToolManager is passed in, not the manager itself.
    single(createdAtStart = true) { CustomVmOptionsRenamer(get<ToolManager>().transitions, get(), get()) }
    single<VmOptionsSynchronizer>(createdAtStart = true) { VmOptionsSynchronizerImpl(get(), get()) }
}

val intellijModule: Module = module {
    includes(lazyIntellijModule)
    includes(eagerIntellijModule)
}
