/*
 * Wires the Toolbox app with Koin modules, binding each service interface to a concrete class,
 * often chosen by operating system. Each `single` registers one shared instance. Its `get()` calls
 * resolve constructor arguments by type, or by a `named` qualifier where several instances share a
 * type, such as the coroutine scopes and loggers. `coreModule` defines the application-wide
 * `appScope` and then invokes the lazy and eager modules, whose definitions resolve that scope by
 * name.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessor
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.integration.OSIntegrationManagerMac
import com.jetbrains.toolbox.integration.OSIntegrationManagerWindows
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * This file stores all of our DI we use to wire the app
 */

val osIntegrationManagerModule = module {
  // The branch is picked from the static `OS.type`, not the container's `OS.Type`. Only the Linux
  // manager takes the `updateIconCache` callback.
  single<OSIntegrationManager> {
    val logFile = get<Path>(named("log"))
    when (OS.type) {
      OS.Type.Windows -> OSIntegrationManagerWindows(get(), get(), get(), logFile)
      OS.Type.Mac -> OSIntegrationManagerMac(get(), get(), get(), logFile, get(), get())
      OS.Type.Linux ->
        OSIntegrationManagerLinux(
          get(),
          get(),
          get(),
          logFile,
          get(),
          get(),
          get<() -> Unit>(named("updateIconCache"))
        )
    }
  }
}

val lazyCoreModule = module {
  single<ExitTrigger> {
    ExitTriggerImpl(get())
  }

  single { I18nManagerImpl(get(), get()) }

  single<BackgroundTaskScheduler> {
    BackgroundTaskSchedulerImpl(
      get(),
      get()
    )
  }

  // Translates the container's `OS.Type` into the feed's `RemoteOs` value, one case per supported
  // OS, so a new OS type must be added here too.
  single<RemoteOs> {
    when (get<OS.Type>()) {
      OS.Type.Windows -> RemoteOs.Windows
      OS.Type.Linux -> RemoteOs.Linux
      OS.Type.Mac -> RemoteOs.MacOs
    }
  }

  single {
    SignatureManager()
  }

  single<Notifications> {
    when (get<OS.Type>()) {
      OS.Type.Windows -> NotificationsWindows(get())
      OS.Type.Linux -> NotificationsLinux(get())
      OS.Type.Mac -> NotificationsMac(get())
    }
  }

  // Binds the `StandardPaths` object as `WellKnownPaths`, so every path resolved below shares one
  // root location.
  single<WellKnownPaths> { StandardPaths }

  single { IntellijPreferenceManager(get()) }

  single<JetBrainsAnalytics> {
    // Both analytics event files live in one `statistics` folder under the Toolbox data location,
    // e.g. `<data>/statistics/events.log`.
    val statisticsDir = get<WellKnownPaths>().toolboxDataLocation.resolve("statistics")
    JetBrainsAnalyticsImpl(
      deviceId(),
      statisticsDir.resolve("events.log"),
      statisticsDir.resolve("sent-events.log"),
      get(),
      get(),
      get(),
      get<ThemeManager>(),
      null,
      splitModeHelper = get<IntelliJSplitModeHelper>(),
      keychain = get(),
      fileSystem = get(),
      os = get(),
      coroutineScope = get()
    )
  }

  single {
    StatisticsManagerImpl(
      osIntegrationManager = get(),
      settingsManager = get(),
      diskUsageManager = get<DiskUsageManager>(),
      projectManager = get(),
      launcher = get<ToolLauncher>(),
      jetBrainsAnalytics = get(),
      exitTrigger = get(),
      coroutineScope = get()
    )
  }
}

val eagerCoreModule = module {
  // The threads are daemons so idle process-runner threads do not keep the JVM alive. The cached
  // pool grows on demand and reuses idle threads.
  single(named("processRunnerExecutor")) {
    Executors.newCachedThreadPool {
      val thread = Thread(it)
      thread.isDaemon = true
      thread.name = "Toolbox ProcessRunner Thread"
      thread
    }
  }

  // The implementation is chosen once, when the keychain is first resolved. `COMPILELOGGING`
  // overrides every OS check. Windows and Mac come next, and any other OS falls to the Linux
  // branch.
  single<Keychain> {
    if (COMPILELOGGING) {
      KeychainTest
    } else if (get<OS.Type>() == OS.Type.Windows) {
      KeyChainWindows(get(), get())
    } else if (get<OS.Type>() == OS.Type.Mac) {
      KeychainMacOs(get(), get(named("log")), get())
    } else {
      // The Linux backend depends on the stored security level read at creation time, so a later
      // change to that level does not replace this instance. `AutoButHighest` and
      // `HighEnTopLibSecret` both use libsecret.
      when (get<StorageManager>().securityLevel.value) {
        SecurityLevel.Level.AutoButHighest -> KeychainLinuxLibSecret(get())
        SecurityLevel.Level.HighEnTopLibSecret -> KeychainLinuxLibSecret(get())
        SecurityLevel.Level.Med -> KeychainLinuxKeyUtils(get(), get(named("log")))
        SecurityLevel.Level.Low -> KeychainLinuxEncryptionAES(get(), get(), get(), get())
      }
    }
  }

  single<Downloader> {
    K4JDownloader(
      Dispatchers.Default,
      get(),
      get()
    )
  }

  // Requires the `appScope` declared in `coreModule`. Resolution fails if this module is loaded
  // without it.
  single { DownloadManagerImpl(get<Keychain>(), get(named("appScope"))) }

  single { DeviceIdGenerator(get(), get(), get()) }

  // The processor is given a supplier that always yields an empty set.
  single { DeepLinkProcessor { emptySet() } }

  single { ForkedProcessLauncher(get(), get(), get()) }

  single {
    ToolsSettingsStorageImpl(get(), get(), get(named("appLog")), get())
  }

  // The settings are stored in `settings.json` under the Toolbox data location and log to the
  // `appLog` logger.
  single {
    SettingsManager(
      get<() -> Boolean>(named("source")),
      get(),
      get<WellKnownPaths>().toolboxDataLocation.resolve("settings.json"),
      get(named("appLog")),
      false,
      get()
    )
  }

  single { IntelliJSplitModeHelper(get()) }

  single(named("appLog")) {
    // when enabling a rolling appender this probably should be I/O dispatcher
    Log.logger(
      get(named("appScope")),
      Dispatchers.Default,
      get(),
      get<WellKnownPaths>().toolboxLog.resolve("toolbox-log.log"),
      settings = Log.Settings(useFileAppender = false, singleSession = false)
    )
  }

  single { LoginServiceClient(get()) }

  single {
    LoginController(
      get(),
      get(),
      get(),
      get(named("appLog"))
    )
  }

  single<ProcessWatchDog> { ProcessWatchDogWindows(get(), get()) }

  // No `SupervisorJob` is added, so `CoroutineScope` creates a plain `Job`. An uncaught failure in
  // one child cancels the whole process-runner scope.
  single(named("processRunnerScope")) {
    CoroutineScope(
      get<ExecutorService>(named("processRunnerExecutor")).asCoroutineDispatcher()
    )
  }

  // The outer braces are the Koin definition, and the inner `{}` is the registered `() -> Unit`,
  // which does nothing when called.
  single(named("updateIconCache")) { {} }

  single { ShellEnvironment() }

  single { DotDesktopAccessor() }
}

val coreModule = module {
  // `SupervisorJob` keeps one failing child coroutine from cancelling its siblings or the scope
  // itself.
  single(named("appScope")) {
    CoroutineScope(SupervisorJob() + Dispatchers.Default)
  }
  lazyCoreModule()
  eagerCoreModule()
}
