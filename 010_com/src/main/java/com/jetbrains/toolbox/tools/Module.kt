/*
 * Registers the tools subsystem as Koin singletons. lazyToolsModule builds its objects on first
 * request and picks the launcher, uninstaller, Linux path provider and scanner from the injected
 * OS.Type. eagerToolsModule builds two notifiers when the application starts. Both notifiers read
 * ToolManager.transitions. Several definitions are also bound to a shared interface, so consumers
 * calling getAll() for that interface receive every such definition. toolsModule includes both
 * modules, so callers load a single module.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.additionalstep.PostInstallConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PostUpdateConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PreUninstallHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.launcher.LocalToolLauncher
import com.jetbrains.toolbox.tools.launcher.MacOSProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.WindowsProcessLauncher
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.logs.ToolLogCollectorImpl
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.UnknownExtension
import com.jetbrains.toolbox.tools.notifications.ChannelStateChangedNotifier
import com.jetbrains.toolbox.tools.notifications.UninstallFeedbackNotifier
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolProviderImpl
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.ChannelFileHelperImpl
import com.jetbrains.toolbox.tools.provider.LinuxDesktopFileScanner
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolPathManagerImpl
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProviderImpl
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import com.jetbrains.toolbox.tools.uninstaller.LinuxToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.MacOsToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.WindowsToolUninstaller

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer

import okio.Path.Companion.toPath

import kotlin.time.Duration.Companion.minutes

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * These definitions are built only when first resolved, except ImageManager, which has
 * createdAtStart.
 */
private val lazyToolsModule = module {
    single<ProcessLauncher> {
        // This when has no else branch, so it compiles only while Linux, Mac and Windows cover
        // every OS.Type value; a new type needs a branch here and in the uninstaller definition.
        when (get<OS.Type>()) {
            OS.Type.Linux -> LinuxProcessLauncher(get(), get())
            OS.Type.Mac -> MacOSProcessLauncher(get(), get(), get())
            OS.Type.Windows -> WindowsProcessLauncher(get(), get())
        }

    }

    single { LocalToolLauncher(get(), get(), get()) } bind ToolLauncher::class

    single<ToolUninstaller> {
        when (get<OS.Type>()) {
            OS.Type.Linux -> LinuxToolUninstaller(get(), get())
            // Only the Mac uninstaller receives the directory registered under the
            // "internalToolsDirectory" qualifier.
            OS.Type.Mac -> MacOsToolUninstaller(get(), get(named("internalToolsDirectory")), get())
            OS.Type.Windows -> WindowsToolUninstaller(get(), get(), get())
        }
    }

    // This uses OS.isLinux() while the module is being declared, not the injected OS.Type, so on
    // other platforms this definition does not exist and getAll() below gets no provider from this
    // module.
    if (OS.isLinux()) {
        single { LinuxDesktopFileScanner(get()) } bind LocalToolPathProvider::class
    }

    single<LocalToolPathManager> {
        LocalToolPathManagerImpl(
                getAll(),
                get(),
                if (get<OS.Type>() == OS.Type.Mac) 2 else 1,
                scope = get()
        )
    }

    single<LocalToolScanner> {
        // On Mac, product-info.json and build.txt are resolved under Contents/Resources, as in
        // Foo.app/Contents/Resources/build.txt, and the lambda keeps only entries whose name ends
        // with ".app"; the other branch uses both files at the root and passes no filter.
        if (get<OS.Type>() == OS.Type.Mac) {
            LocalToolScannerImpl(
                    get(),
                    "Contents".toPath().resolve("Resources").resolve("product-info.json"),
                    "Contents".toPath().resolve("Resources").resolve("build.txt"),
                    { it.name.endsWith(".app") }
            )
        } else {
            LocalToolScannerImpl(
                    get(),
                    "product-info.json".toPath(),
                    "build.txt".toPath()
            )
        }
    }
    single<LocalToolProvider> { LocalToolProviderImpl(get(), get()) }

    single<LicenseAgreementManager> { LicenseAgreementManagerImpl(get<StorageManager>().storage) }

    single<ChannelFileHelper> { ChannelFileHelperImpl(get(named("channelDirectory")), get(named("channelSerializers")), get()) }

    // The ProtocolHandler binding lets it be collected with other protocol handlers; its rate
    // limiter has a one-minute interval and is created only with this singleton.
    single<ToolManagerProtocolHandler> {
        ToolManagerProtocolHandler(
                get(),
                get<ToolManager>().model,
                get<AvailableToolProvider>().state,
                get(),
                SimpleRateLimiter(interval = 1.minutes),
                get<StatisticsManager>().logger
        )
    } bind ProtocolHandler::class

    // Created at start, unlike the other definitions in this module
    single<ImageManager>(createdAtStart = true) {
        ImageManagerImpl(get(), get(named("imageCache")), get(), get())
    }

    single<AvailableToolProvider> { AvailableToolProviderImpl(get(), getAll(), get(), get(), get()) }

    // The qualifier named(DefaultDeserializer.Extension) and the DeserializationStrategy binding
    // let code that asks by that qualifier receive UnknownExtension's serializer.
    single<KSerializer<UnknownExtension>>(named(DefaultDeserializer.Extension)) { UnknownExtension.serializer() } bind DeserializationStrategy::class

    // Bound to ToolRefreshHandler so refresh code that collects handlers includes this cleaner; it
    // reads SettingsManager.settings.
    single {
        BackupDirectoryCleaner(get(), get(), get<SettingsManager>().settings)
    } bind ToolRefreshHandler::class

    single { ToolLogCollectorImpl(getAll()) } bind ToolLogCollector::class

    // PostInstallConfigurator and PostUpdateConfigurator are both bound to ToolConfigurator, so
    // getAll<ToolConfigurator>() yields both.
    single {
        PostInstallConfigurator(getAll(), get(), get(), get(), get())
    } bind ToolConfigurator::class

    single {
        PostUpdateConfigurator(getAll(), get(), get(), get(), get())
    } bind ToolConfigurator::class

    single {
        PreUninstallHandler(getAll(), get(), get(), get(), get())
    } bind ToolUninstallHandler::class
}

/**
 * These notifiers are built when Koin starts, not on demand, so they begin observing transitions
 * without any consumer requesting them.
 */
private val eagerToolsModule = module {
    single(createdAtStart = true) {
        ChannelStateChangedNotifier(
            get<ToolManager>().transitions,
            get(),
            get(),
            get())
    }

    single(createdAtStart = true) {
        UninstallFeedbackNotifier(
            get<ToolManager>().transitions,
            get<ToolManager>().model,
            get<AvailableToolProvider>().state,
            get(),
            get(),
            get()
        )
    }
}

/**
 * This is the only public module; the two private modules are included so loading toolsModule
 * registers both sets of definitions.
 */
val toolsModule = module {
    includes(lazyToolsModule)
    includes(eagerToolsModule)
}
