/*
 * Declares Koin modules and a set of Scope extension functions that build core services, each
 * resolving its dependencies from the current Koin scope with get() and choosing an OS-specific
 * implementation where needed. Several providers derive locations from WellKnownPaths, and two
 * touch the file system while building: analytics creates its statistics directory, and file utils
 * may first delete the temp directory. Every provider accepts a ParametersHolder but none reads
 * it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.feed.logic.currentRemoteOs
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.integration.OSIntegrationManagerMac
import com.jetbrains.toolbox.integration.OSIntegrationManagerWindows
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.tinylog.kotlin.Logger
import java.io.File

private val eagerCoreModule = module {

}

private val lazyCoreModule = module {}

val coreModule = module {

}

//singles
private fun Scope.remoteOsProvider(params: ParametersHolder): RemoteOs {
  // Hands back the existing currentRemoteOs value rather than constructing anything.
  return currentRemoteOs
}

private fun Scope.signatureManagerProvider(params: ParametersHolder): SignatureManager {
  return SignatureManager()
}

private fun Scope.notificationsProvider(params: ParametersHolder): Notifications {
  // The OS type comes from the scope, so a scope binding decides the variant; the when has no else
  // branch, so a new OS.Type value needs a branch here.
  return when (get<OS.Type>()) {
    OS.Type.Linux -> NotificationsLinux(get())
    OS.Type.Windows -> NotificationsWindows(get())
    OS.Type.Mac -> NotificationsMac(get(), get())
  }
}

private fun Scope.wellKnownPathsProvider(params: ParametersHolder): WellKnownPaths {
  return StandardPaths
}

private fun Scope.intellijPreferenceManagerProvider(params: ParametersHolder): IntellijPreferenceManager {
  return IntellijPreferenceManager()
}

private fun Scope.jetBrainsAnalyticsProvider(params: ParametersHolder): JetBrainsAnalytics {
  // mkdirs is called only for its side effect and its result ignored, so an already existing
  // directory is fine; also() returns the File itself.
  val statisticsLocation = get<WellKnownPaths>().toolboxDataLocation.resolve("statistics").toFile().also(File::mkdirs)
  val EVENT_LOG_RELATIVE_PATH = "events.log"
  val SENT_EVENT_LOG_RELATIVE_PATH = "sent-events.log"

  // Both event logs live inside the statistics directory and are passed as canonical path strings.
  return JetBrainsAnalyticsImpl(
    deviceID = deviceId(),
    eventLogPath = (statisticsLocation / EVENT_LOG_RELATIVE_PATH).canonicalPath,
    sentEventsLogPath = (statisticsLocation / SENT_EVENT_LOG_RELATIVE_PATH).canonicalPath,
    settingsManager = get(),
    downloadManager = get(),
    storageManager = get(),
    jbaDecorator = null,
    keychain = get(),
    coroutineScope = get()
  )
}

private fun Scope.osIntegrationManagerProvider(params: ParametersHolder): OSIntegrationManager {
  // Resolved once by the "log" qualifier and shared by all three branches.
  val osIntegrationLog: File = get(named("log"))

  // Unlike notificationsProvider, this reads OS.type directly, so an OS.Type bound in the scope
  // does not change the chosen implementation.
  return when (OS.type) {
    OS.Type.Linux -> {
      // Only Linux needs the environment, a desktop-entry accessor and the handler qualified as
      // "updateIconCache".
      OSIntegrationManagerLinux(
        fileSystem = get(),
        commandLine = get(),
        osIntegrationLog = osIntegrationLog,
        environment = get(),
        dotDesktopAccessor = get(),
        packageFileUpdateHandler = get(named("updateIconCache"))
      )
    }
    OS.Type.Windows -> {
      OSIntegrationManagerWindows(
        fileSystem = get(),
        commandLine = get(),
        osIntegrationLog = osIntegrationLog,
      )
    }
    OS.Type.Mac -> {
      OSIntegrationManagerMac(
        fileSystem = get(),
        commandLine = get(),
        osIntegrationLog = osIntegrationLog,
        shellEnvironment = get(),
      )
    }
  }
}

private fun Scope.endUserAgreementManagerProvider(params: ParametersHolder): EndUserAgreementManager {
  // The preference manager is the JavaPreferences object itself, not a scoped dependency.
  return EndUserAgreementManagerImpl(
    euaConfig = get(),
    preferenceManager = JavaPreferences
  )
}

private fun Scope.serviceManagerProvider(params: ParametersHolder): ServiceManager {
  return ServiceManagerImpl(
    generators = getAll(),
    remoteApplications = get(),
    statisticsManager = get(),
    backgroundTaskScheduler = get(),
    coroutineScope = get()
  )
}

private fun Scope.onboardingManagerProvider(params: ParametersHolder): OnboardingManager {
  return OnboardingManagerImpl(
    storageManager = get(),
    coroutineScope = get()
  )
}

private fun Scope.applicationManagerProvider(params: ParametersHolder): ApplicationManagerImpl {
  return ApplicationManagerImpl(
    storageManager = get(),
    backgroundTaskScheduler = get(),
    accountManager = get(),
    applicationsRefresher = get(),
    coroutineContext = get()
  )
}

private fun Scope.fileUtilsProvider(params: ParametersHolder): FileUtils {
  // Temp files sit under the cache location.
  val tempDirectory = get<WellKnownPaths>().toolboxCacheLocation.resolve("temp")

  // Cleanup happens before FileUtilsImpl is built, so when requested the instance starts without
  // the old temp contents.
  if (get<CommandLine>().shouldCleanTempDirectory) {
    try {
      Logger.debug("Removing temp directory '$tempDirectory'")
      get<FileSystem>().deleteRecursively(tempDirectory)
    } catch (t: Throwable) {
      // Any failure is logged and swallowed, so construction continues with whatever files remain.
      Logger.error(t, "Failed to remove '$tempDirectory'")
    }
  }

  // The path is passed even if it was just deleted; nothing here recreates the directory.
  return FileUtilsImpl(tempDirectory)
}
