/*
 * Wires the tools subsystem into a Koin container: launchers, uninstallers, scanners, providers,
 * configurators and notifiers. Implementations that differ per platform are picked by resolving
 * `OS.Type` from the container when each single is first built. Several singles are also bound to
 * a shared interface, such as `ProtocolHandler`, `ToolConfigurator` or `LocalToolPathProvider`, so
 * that `getAll` collects them into lists. Bindings are split into a lazy module and an eager
 * module, and `toolsModule` includes both.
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
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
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

import okio.Path.Companion.toPath

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

import kotlin.time.Duration.Companion.minutes

/**
 * Definitions here are built on first resolution. `ImageManager` is the exception, because it sets
 * `createdAtStart`.
 */
private val lazyToolsModule = module {
  single<ProcessLauncher> {
    // `when` is used as an expression here, so it must cover every `OS.Type` value. A new platform
    // type needs its own branch here and in the uninstaller below.
    when (get<OS.Type>()) {
      OS.Type.Linux -> LinuxProcessLauncher(get(), get())
      OS.Type.Mac -> MacOSProcessLauncher(get(), get(), get())
      OS.Type.Windows -> WindowsProcessLauncher(get(), get())
    }
  }

  single<ToolLauncher> {
    LocalToolLauncher(get(), get(), get())
  }

  single<ToolUninstaller> {
    when (get<OS.Type>()) {
      OS.Type.Linux -> LinuxToolUninstaller(get(), get())
      // Only the Mac uninstaller takes the `internalToolsDirectory` qualified value. A plain
      // `get()` would resolve an unqualified definition instead.
      OS.Type.Mac -> MacOsToolUninstaller(get(), get(named("internalToolsDirectory")), get())
      OS.Type.Windows -> WindowsToolUninstaller(get(), get(), get())
    }
  }

  // The check runs once, when the module is built, and uses `OS.isLinux()` rather than the
  // container's `OS.Type`. On other platforms this module adds no `LocalToolPathProvider`.
  if (OS.isLinux()) {
    single<LinuxDesktopFileScanner> { LinuxDesktopFileScanner(get()) } bind LocalToolPathProvider::class
  }

  // `getAll()` gathers every `LocalToolPathProvider` bound in the container, including the Linux
  // desktop file scanner when it is registered. The third argument is 2 on Mac and 1 elsewhere.
  single<LocalToolPathManager> {
    LocalToolPathManagerImpl(
      getAll(),
      get(),
      if (get<OS.Type>() == OS.Type.Mac) 2 else 1,
      coroutineScope = get()
    )
  }

  single<LocalToolScanner> {
    // On Mac, the metadata paths are resolved under `Contents/Resources`, for example
    // `Contents/Resources/product-info.json`. The filter keeps only entries whose name ends in
    // `.app`.
    if (get<OS.Type>() == OS.Type.Mac) {
      LocalToolScannerImpl(
        get(),
        "Contents".toPath().resolve("Resources").resolve("product-info.json"),
        "Contents".toPath().resolve("Resources").resolve("build.txt"),
        appInfoFileFilter = { it.name.endsWith(".app") }
      )
    } else {
      // Other platforms look for `product-info.json` and `build.txt` directly, with the scanner's
      // default filter.
      LocalToolScannerImpl(
        get(),
        "product-info.json".toPath(),
        "build.txt".toPath()
      )
    }
  }
  single<LocalToolProvider> { LocalToolProviderImpl(get(), get()) }

  single<LicenseAgreementManager> { LicenseAgreementManagerImpl(get<StorageManager>().storage) }

  // The directory and the serializers come from named qualifiers, so they must be registered under
  // exactly `channelDirectory` and `channelSerializers`.
  single<ChannelFileHelper> { ChannelFileHelperImpl(get(named("channelDirectory")), get(named("channelSerializers")), get()) }


  // This handler reads the tool model and the available-tool state. Its rate limiter uses a
  // one-minute window. Binding it as `ProtocolHandler` makes it part of any
  // `getAll<ProtocolHandler>()` list.
  single<ToolManagerProtocolHandler>() { ToolManagerProtocolHandler(get(), get<ToolManager>().model, get<AvailableToolProvider>().state, get(), rateLimiter = SimpleRateLimiter(timeLimit = 1.minutes), fusLogger = get<StatisticsManager>().logger) } bind ProtocolHandler::class
  single<ImageManager>(createdAtStart = true) { ImageManagerImpl(get(), get(named("imageCache")), get(), get()) }
  single<AvailableToolProvider> {
    AvailableToolProviderImpl(
      get(),
      getAll(),
      get(),
      get(),
      coroutineScope = get()
    )
  }
  // The serializer is registered under the `DefaultDeserializer.Extension` qualifier and bound as
  // `DeserializationStrategy`. A lookup with that qualifier therefore returns the
  // `UnknownExtension` serializer.
  single(named(DefaultDeserializer.Extension)) {
    UnknownExtension.serializer()
  } bind DeserializationStrategy::class

  // The cleaner receives the settings object from `SettingsManager`. It is bound as
  // `ToolRefreshHandler` so that it joins any collection of refresh handlers.
  single {
    BackupDirectoryCleaner(
      get(),
      get(),
      get<SettingsManager>().settings,
    )
  } bind ToolRefreshHandler::class

  single<ToolLogCollector> { ToolLogCollectorImpl(getAll<ToolSpecificLogCollector>()) }

  // The install and update configurators are both bound as `ToolConfigurator`. Each one receives
  // every registered `InstallStepAdjuster`.
  single {
    PostInstallConfigurator(getAll<InstallStepAdjuster>(), get(), get(), get(), get())
  } bind ToolConfigurator::class
  single {
    PostUpdateConfigurator(getAll<InstallStepAdjuster>(), get(), get(), get(), get())
  } bind ToolConfigurator::class
  single {
    PreUninstallHandler(
      getAll<InstallStepAdjuster>(),
      get(),
      get(),
      get(),
      get()
    )
  } bind ToolUninstallHandler::class

  // The state, settings and launch managers are each bound to their interface. The state and
  // settings managers share the `AvailableToolProvider` state flow.
  single {
    LocalToolStateManager(
      get<AvailableToolProvider>().state,
      get(),
      get(),
      get(),
      get()
    )
  } bind ToolStateManager::class

  single {
    LocalToolSettingsManager(
      get<AvailableToolProvider>().state,
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get()
    )
  } bind ToolSettingsManager::class

  single {
    LocalToolLaunchManager(
      get(),
      get(),
      get()
    )
  } bind ToolLaunchManager::class
}

/**
 * These notifiers set `createdAtStart`, so they begin observing `ToolManager` transitions at
 * container start without being requested.
 */
private val eagerToolsModule = module {
  single(createdAtStart = true) {
    ChannelStateChangedNotifier(
      get<ToolManager>().transitions,
      get(),
      get(),
      coroutineScope = get()
    )
  }
  single(createdAtStart = true) {
    UninstallFeedbackNotifier(
      get<ToolManager>().transitions,
      get<ToolManager>().model,
      get<AvailableToolProvider>().state,
      get(),
      get(),
      coroutineScope = get()
    )

  }
}

/**
 * Including both modules applies the lazy definitions and the start-time creation of the notifiers
 * together.
 */
val toolsModule = module {
  includes(lazyToolsModule)
  includes(eagerToolsModule)
}
