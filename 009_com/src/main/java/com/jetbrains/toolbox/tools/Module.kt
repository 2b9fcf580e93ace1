/*
 * Wires the tools layer into Koin dependency injection, choosing operating-system-specific
 * implementations by resolving OS.Type at creation time. Most singletons in the lazy module are
 * built only when first requested. The eager module and the image manager are flagged to be built
 * when Koin starts, which also builds ToolManager and AvailableToolProvider through their
 * dependencies. Qualified lookups such as channelDirectory or imageCache must match definitions
 * registered under the same names elsewhere, or resolution fails when the singleton is first
 * built.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.launcher.LocalToolLauncher
import com.jetbrains.toolbox.tools.launcher.MacOSProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.WindowsProcessLauncher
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

import kotlin.time.Duration.Companion.minutes

import kotlinx.serialization.DeserializationStrategy

import okio.Path.Companion.toPath

import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.core.qualifier.named

import kotlin.coroutines.CoroutineContext

/**
 * Every definition here resolves its collaborators with get(), so the order of declarations does
 * not matter, only that each required type is registered somewhere in the started modules.
 */
private val lazyToolsModule = module {
    single<ProcessLauncher> {
        // The when covers all three OS.Type values, so adding a new platform value makes this
        // expression fail to compile until a branch is added.
        when (get<OS.Type>()) {
            OS.Type.Linux -> LinuxProcessLauncher(get())
            OS.Type.Mac -> MacOSProcessLauncher(get())
            OS.Type.Windows -> WindowsProcessLauncher(get(), get())
        }
    }

    single {
        LocalToolLauncher(get(), get(), get())
    } bind ToolLauncher::class

    single<ToolUninstaller> {
        when (get<OS.Type>()) {
            OS.Type.Linux -> LinuxToolUninstaller(get())
            OS.Type.Mac -> MacOsToolUninstaller(get())
            OS.Type.Windows -> WindowsToolUninstaller(get(), get())
        }
    }

    if (OS.isLinux()) {
        // Registered only on Linux and bound to LocalToolPathProvider, so on other systems lookups
        // of that type do not see this scanner.
        singleOf(::LinuxDesktopFileScanner) bind LocalToolPathProvider::class
    }

    single<LocalToolPathManager> {
        // getAll() collects every matching definition at construction time, so the list depends on
        // which OS-specific providers were registered above. Mac passes 2 and every other system
        // passes 1.
        LocalToolPathManagerImpl(
            getAll(),
            if (get<OS.Type>() == OS.Type.Mac) 2 else 1
        )
    }

    single<LocalToolScanner> {
        if (get<OS.Type>() == OS.Type.Mac) {
            // On Mac the metadata files are read from Contents/Resources inside the bundle, and
            // only entries whose name ends in .app are accepted. Other systems read both files
            // from the tool directory root with no name filter.
            LocalToolScannerImpl(fileSystem = get(),
                                 "Contents".toPath().resolve("Resources").resolve("product-info.json"),
                                 "Contents".toPath().resolve("Resources").resolve("build.txt")) { it.name.endsWith(".app") }
        }
        else {
            LocalToolScannerImpl(fileSystem = get(),
                                 "product-info.json".toPath(),
                                 "build.txt".toPath())
        }
    }

    single<LocalToolProvider> { LocalToolProviderImpl(get(), get()) }

    single<LicenseAgreementManager> { LicenseAgreementManagerImpl(get<StorageManager>().storage) }

    single<ChannelFileHelper> {
        ChannelFileHelperImpl(
            get(named("channelDirectory")),
            get(named("channelSerializers")),
            get()
        )
    }

    single {
        ToolManagerProtocolHandler(
            get(),
            get<ToolManager>().model,
            get<AvailableToolProvider>().state,
            get<SettingsManager>().settings,
            get(),
            SimpleRateLimiter(period = 1.minutes),
            get<StatisticsManager>().logger
        )
    } bind ProtocolHandler::class

    // createdAtStart forces this image manager to be built when Koin starts rather than on first
    // use.
    single<ImageManager>(createdAtStart = true) {
        ImageManagerImpl(get(), get(named("imageCache")), get(), get(named("oldImageCache")))
    }

    single<AvailableToolProvider> { AvailableToolProviderImpl(get(), get(), get(), get<CoroutineContext>()) }

    // Registered under the Extension qualifier and also bound to DeserializationStrategy, so it
    // can be found either by that name or by type.
    single(named(DefaultDeserializer.Extension)) { UnknownExtension.serializer() } bind DeserializationStrategy::class

    // Also bound as ToolRefreshHandler, so lookups of that type resolve to this same cleaner
    // instance.
    single<BackupDirectoryCleaner> { BackupDirectoryCleaner(get(), get(), get<SettingsManager>().settings) } bind ToolRefreshHandler::class
}

private val eagerToolsModule = module {
    // Built at startup so these notifiers attach to ToolManager transitions even though no other
    // code requests them.
    single(createdAtStart = true) {
        ChannelStateChangedNotifier(get<ToolManager>().transitions, get(), get(), get())
    }
    single(createdAtStart = true) {
        UninstallFeedbackNotifier(get<ToolManager>().transitions, get<ToolManager>().model, get<AvailableToolProvider>().state, get(), get(), get())
    }
}

/**
 * Combines both modules, so starting Koin with toolsModule registers the lazy and eager
 * definitions together.
 */
val toolsModule = module {
    includes(lazyToolsModule)
    includes(eagerToolsModule)
}
