/*
 * Koin dependency-injection wiring for the tools subsystem, which binds interfaces to
 * implementations and picks platform-specific ones from the injected OS.Type. Most definitions
 * fill their constructor arguments by type with get(), so each one depends on singletons
 * registered elsewhere and on named qualifiers such as "internalToolsDirectory",
 * "channelDirectory", "channelSerializers" and "imageCache". Definitions in lazyToolsModule are
 * built on first request, except ImageManager. The two notifiers in eagerToolsModule are built
 * when Koin starts, which also forces ToolManager and AvailableToolProvider to be resolved at that
 * point.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.Win32Processes
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.launcher.LocalToolLauncher
import com.jetbrains.toolbox.tools.launcher.MacOSProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.WindowsProcessLauncher
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.logs.ToolLogCollectorImpl
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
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

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val lazyToolsModule = module {
    single<ProcessLauncher> {
        // The when over OS.Type is exhaustive, so every platform gets a launcher; each launcher
        // takes a different number of dependencies, all resolved by type.
        when (get<OS.Type>()) {
            OS.Type.Linux -> LinuxProcessLauncher(get())
            OS.Type.Mac -> MacOSProcessLauncher(get(), get(), get())
            OS.Type.Windows -> WindowsProcessLauncher(get(), get())
        }
    }

    single { LocalToolLauncher(get(), get(), get()) } bind ToolLauncher::class

    single<ToolUninstaller> {
        when (get<OS.Type>()) {
            OS.Type.Linux -> LinuxToolUninstaller(get<FileSystem>(), get())
            // Only the Mac uninstaller receives the directory registered under the
            // "internalToolsDirectory" qualifier.
            OS.Type.Mac -> MacOsToolUninstaller(get<FileSystem>(), get(named("internalToolsDirectory")), get())
            OS.Type.Windows -> WindowsToolUninstaller(get<Win32Processes>(), get<FileSystem>(), get())
        }
    }

    // This is decided once, when the module is defined, through OS.isLinux() rather than the
    // injected OS.Type; on other platforms no LinuxDesktopFileScanner is registered here.
    if (OS.isLinux()) single { LinuxDesktopFileScanner(get<FileSystem>()) } bind LocalToolPathProvider::class

    // getAll() gathers every definition bound to LocalToolPathProvider, such as the Linux scanner
    // above, and is empty if none is registered. maxVersions is 2 when OS.Type is Mac and 1 on the
    // other platforms.
    single<LocalToolPathManager> {
        LocalToolPathManagerImpl(
            providers = getAll(),
            settings = get(),
            maxVersions = if (get<OS.Type>() == OS.Type.Mac) 2 else 1,
            coroutineScope = get()
        )
    }

    single<LocalToolScanner> {
        // On Mac, metadata is read from Contents/Resources, and only directories whose name ends
        // in ".app" pass the filter; for example "Foo.app" is scanned and "Foo" is skipped.
        if (get<OS.Type>() == OS.Type.Mac) {
            LocalToolScannerImpl(
                fileSystem = get(),
                productInfoSubPath = "Contents".toPath().resolve("Resources").resolve("product-info.json"),
                buildTxtSubPath = "Contents".toPath().resolve("Resources").resolve("build.txt"),
                directoryFilter = { dirPath: Path -> dirPath.name.endsWith(".app") }
            )
        } else {
            // On the other platforms both files are expected directly under the scanned directory,
            // and no directoryFilter is passed, so the constructor's default applies.
            LocalToolScannerImpl(
                fileSystem = get(),
                productInfoSubPath = "product-info.json".toPath(),
                buildTxtSubPath = "build.txt".toPath()
            )
        }
    }

    single<LocalToolProvider> { LocalToolProviderImpl(get(), get()) }

    single<LicenseAgreementManager> { LicenseAgreementManagerImpl(get<StorageManager>().storage) }

    single<ChannelFileHelper> { ChannelFileHelperImpl(get(named("channelDirectory")), get(named("channelSerializers")), get()) }

    // The handler is also bound as ProtocolHandler, so lookups by that interface find it; its rate
    // limiter is created once with the singleton and uses a one-minute period.
    single {
        ToolManagerProtocolHandler(
            get(),
            get<ToolManager>().model,
            get<AvailableToolProvider>().state,
            get(),
            SimpleRateLimiter(period = 1.toDuration(DurationUnit.MINUTES)),
            get<StatisticsManager>().logger
        )
    } bind ProtocolHandler::class

    // createdAtStart builds the image manager at Koin start, even though it sits in the lazy
    // module.
    single<ImageManager>(createdAtStart = true) {
        ImageManagerImpl(get(), get(named("imageCache")), get())
    }

    single<AvailableToolProvider> {
        AvailableToolProviderImpl(
            get(),
            getAll(),
            get(),
            get(),
            get()
        )
    }

    // The unknown-extension serializer is registered under the DefaultDeserializer.Extension
    // qualifier and also bound as DeserializationStrategy, so a lookup by either type with that
    // qualifier returns it.
    single<KSerializer<*>>(named(DefaultDeserializer.Extension)) { UnknownExtension.serializer() } bind DeserializationStrategy::class

    // Binding to ToolRefreshHandler adds the cleaner to the set of refresh handlers resolved by
    // that type.
    single { BackupDirectoryCleaner(get(), get(), get<SettingsManager>().settings) } bind ToolRefreshHandler::class

    // The ToolSpecificLogCollector definitions are collected once, when this singleton is first
    // created.
    single { ToolLogCollectorImpl(getAll<ToolSpecificLogCollector>()) } bind ToolLogCollector::class
}

private val eagerToolsModule = module {
    single(createdAtStart = true) {
        ChannelStateChangedNotifier(
            get<ToolManager>().transitions,
            get(),
            get(),
            get()
        )
    }

    single(createdAtStart = true) {
        UninstallFeedbackNotifier(
            get<ToolManager>().transitions,
            get<ToolManager>().model,
            get<AvailableToolProvider>().state,
            get<OSIntegrationManager>(),
            get<SnackbarManager>(),
            get(),
        )
    }
}

/**
 * Including both modules makes toolsModule the single entry point that registers the lazy
 * definitions together with the eagerly started notifiers.
 */
val toolsModule = module {
    includes(lazyToolsModule)
    includes(eagerToolsModule)
}
