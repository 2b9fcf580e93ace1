/*
 * Registers IntelliJ-specific services with Koin by combining a module resolved on demand with one
 * whose singletons are built at startup, and exposes both through one public module. Most services
 * are singletons built by constructor injection, and several are also bound to shared tool-model
 * interfaces such as ToolConfigurator, ToolInstaller and ToolUninstallHandler. The executable path
 * is chosen per operating system, and on Linux the APPIMAGE environment variable can override it.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifier
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.intellij.IntelliJStatusManagerImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller as IntellijPluginInstaller
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUpdater
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.IntelliJStatusManager
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import okio.Path
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import com.jetbrains.toolbox.OS as ToolboxOS

/**
 * A factory builds a new registrar on every request instead of sharing one instance.
 */
private val intellijSerializersModule = module {
    factory { IntelliJExtensionRegistrar() }.bind<ExtensionRegistrar>()
}

/**
 * Singles here are built only on first request, unless an eager singleton below needs them
 * earlier.
 */
private val lazyIntellijModule: Module = module {
    includes(intellijSerializersModule)
    singleOf(::IntelliJLocalAddressInfoProvider)
    singleOf(::VmOptionsManager)
    single {
        // The ports directory is looked up under the named qualifier, so a Path bound without that
        // name does not satisfy it.
        VmOptionsValidator(
            fileSystem = get(),
            portDir = get<Path>(named("portsDirectory")),
        )
    }

    singleOf(::IntelliJInstallStepAdjuster).bind<InstallStepAdjuster>()
    // binds registers this one instance under both ToolConfigurator and ToolRefreshHandler, so
    // both lookups share its state.
    single {
        IntelliJConfigurator(
            tools = get<AvailableToolProvider>().state,
            vmOptionsManager = get(),
            systemInfoProvider = get(),
            executablePathProvider = get(),
        )
    }.binds(arrayOf(ToolConfigurator::class, ToolRefreshHandler::class))
    // A second provider of ToolConfigurator, alongside IntelliJConfigurator above.
    single {
        IntelliJLocalizer(
            settingsManager = get(),
            tools = get<AvailableToolProvider>().state,
            downloadManager = get(),
            shellEnvironment = get(),
            fileSystem = get(),
            directoriesPathResolver = get(),
            fileUtils = get(),
        )
    }.bind<ToolConfigurator>()
    singleOf(::IntelliJResetSettingsHandler).bind<ResetToolSettingsHandler>()
    singleOf(::IntelliJNotifier)
    singleOf(::IntelliJResponseManager)
    singleOf(::IntelliJToolInstaller).bind<ToolInstaller>()
    // A second provider of ToolInstaller, alongside IntelliJToolInstaller.
    singleOf(::IntelliJToolConfigImporter).bind<ToolInstaller>()
    singleOf(::IntelliJUninstallHandler).bind<ToolUninstallHandler>()
    singleOf(::IntellijDirectoriesPathResolver)
    singleOf(::IntellijPluginVersionDetector)
    // IntellijPluginInstaller is the import alias for ToolPluginInstaller.
    singleOf(::IntellijPluginInstaller)
    singleOf(::IntelliJStatusManagerImpl).bind<IntelliJStatusManager>()
    singleOf(::IntelliJLogCollector).bind<ToolSpecificLogCollector>()

    // Declared under the interface type, so callers resolve IntelliJSplitModeHelper and never the
    // Impl class directly.
    single<IntelliJSplitModeHelper> {
        IntelliJSplitModeHelperImpl(get<AccountManager>(), get<AvailableToolProvider>().state)
    }
    single<ExecutablePathProvider> {
        // OS.type is read once, when this singleton is first created, so the branch is fixed for
        // the process.
        when (val type = OS.type) {
            OS.Type.Windows, OS.Type.Mac -> ExecutablePathProvider {
                ToolboxOS.getApplicationExecutable(type).toString()
            }

            // On Linux a non-blank APPIMAGE path takes precedence over the application executable
            OS.Type.Linux -> ExecutablePathProvider {
                // The environment is read each time the provider is called, and a blank value is
                // mapped to null so the fallback applies.
                System.getenv("APPIMAGE")?.ifBlank { null } ?: ToolboxOS.getApplicationExecutable(type).toString()
            }
        }
    }
}

/**
 * createdAtStart makes Koin build each singleton here when it starts, which also builds the lazy
 * dependencies they request at that moment.
 */
private val eagerIntellijModule = module {
    single(createdAtStart = true) {
        VmOptionsUpdater(
            get<VmOptionsManager>(),
            get<ToolManager>(),
            get<ExecutablePathProvider>(),
            get(),
            get<CoroutineScope>(),
        )
    }.bind<IntelliJSettingsUpdater>()
    single(createdAtStart = true) {
        IntelliJUpdateNotifier(
            get<IntelliJNotifier>(),
            get<ToolManager>(),
            get(),
            get(),
            get<CoroutineScope>(),
        )
    }
    single(createdAtStart = true) {
        CustomVmOptionsRenamer(
            get<ToolManager>().transitions,
            get(),
            get<CoroutineScope>(),
        )
    }
    single<VmOptionsSynchronizer>(createdAtStart = true) {
        VmOptionsSynchronizerImpl(
            toolManager = get(),
            ideConfigurator = get(),
        )
    }
}

/**
 * The public entry point, which pulls in both the lazy and the eager definitions.
 */
val intellijModule = module {
    includes(lazyIntellijModule)
    includes(eagerIntellijModule)
}
