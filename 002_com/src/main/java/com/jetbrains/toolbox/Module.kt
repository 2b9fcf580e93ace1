/*
 * Builds the Koin dependency-injection modules for the application core. Each `module { }` value
 * delegates its definitions to a helper function, and `coreModule` and
 * `coreModuleWithoutGatewayIntegration` are the only public ones. The lazy module declares every
 * entry with `single`, so each instance is built on its first `get` and then shared. Several
 * entries choose a Windows, Mac or Linux implementation from the OS type, and most take the shared
 * `CoroutineScope`.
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
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.theme.ThemeManager

import kotlinx.coroutines.CoroutineScope

import okio.FileSystem
import okio.Path

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin runs this lambda when the module is built, and `lazyCoreModuleLambda66` then adds its
 * singletons to that module.
 */
private val lazyCoreModule = module { lazyCoreModuleLambda66(this) }

private val eagerCoreModule = module { eagerCoreModuleLambda73(this) }

val coreModule = module { coreModuleLambda74(this) }

private val coreModuleWithGatewayIntegration = module { coreModuleWithGatewayIntegrationLambda76(this) }

val coreModuleWithoutGatewayIntegration = module { coreModuleWithoutGatewayIntegrationLambda78(this) }

private fun lazyCoreModuleLambda66(module: Module) {
    module.run {
        // Koin resolves each `get` only when the singleton is first requested, so the order of
        // these definitions does not matter.
        single<ExitTrigger> { ExitTriggerImpl(get<CoroutineScope>()) }

        single<I18nManagerImpl> { I18nManagerImpl(get<SettingsManager>(), get<CoroutineScope>()) }
        single<BackgroundTaskScheduler> { BackgroundTaskScheduler(get<DownloadManager>(), get<CoroutineScope>()) }
        // This `when` covers all three `OS.Type` values with no `else`. A new OS type would stop
        // this, the notifications block and the OS integration block from compiling until each
        // handles it.
        single<RemoteOs> { when (get<OS.Type>()) {
            OS.Type.Windows -> RemoteOs.Windows
            OS.Type.Mac -> RemoteOs.MacOs
            OS.Type.Linux -> RemoteOs.Linux
        } }
        single<SignatureManager> { SignatureManager() }
        single<Notifications> {
            when (get<OS.Type>()) {
                OS.Type.Windows -> NotificationsWindows(get<UIGlobalState>())
                OS.Type.Mac -> NotificationsMac(get<UIGlobalState>())
                OS.Type.Linux -> NotificationsLinux(get<UIGlobalState>())
            }
        }

        // The `StandardPaths` object itself is bound here, so every `WellKnownPaths` lookup gets
        // that same object.
        single<WellKnownPaths> { StandardPaths }
        single<IntellijPreferenceManager> { IntellijPreferenceManager() }
        single<JetBrainsAnalytics> {
            // Both event logs live in the `statistics` folder under the data location. Unsent
            // events go to `events.log` and handled events go to `sent-events.log`.
            val dataPath = get<WellKnownPaths>().toolboxDataLocation.resolve("statistics")
            JetBrainsAnalyticsImpl(
                deviceId = deviceId(),
                unsentEventsFilePath = dataPath.resolve("events.log"),
                handledEventsFilePath = dataPath.resolve("sent-events.log"),
                settingsManager = get<SettingsManager>(),
                downloadManager = get<DownloadManager>(),
                storageManager = get<StorageManager>(),
                themeManager = get<ThemeManager>(),
                null,
                keychain = get<Keychain>(),
                fileSystem = get<FileSystem>(),
                mainScope = get<CoroutineScope>()
            )
        }
        // This is bound under its concrete type, so callers must ask for `StatisticsManagerImpl`
        // and not an interface.
        single<StatisticsManagerImpl> {
            StatisticsManagerImpl(
                get<OSIntegrationManager>(),
                get<SettingsManager>(),
                get<DiskUsageManager>(),
                get<ProjectManager>(),
                get<JetBrainsAnalytics>(),
                get<ExitTrigger>(),
                get<CoroutineScope>()
            )
        }

        single<OSIntegrationManager> {
            // This needs a `Path` registered under the qualifier "log", or resolving the manager
            // fails.
            val log = get<Path>(named("log"))
            // The platform here comes from `OS.type` directly, not from the injected `OS.Type`
            // that the other blocks use.
            when (OS.type) {
                OS.Type.Windows -> OSIntegrationManagerWindows(get<FileSystem>(), get<CommandLine>(), get<CoroutineScope>(), log)
                OS.Type.Mac -> OSIntegrationManagerMac(get<FileSystem>(), get<CommandLine>(), get<CoroutineScope>(), log, get<ShellEnvironment>(), get<ProcessRunner>())
                // Linux also needs a `DotDesktopAccessor` and a `() -> Unit` registered under the
                // qualifier "updateIconCache".
                OS.Type.Linux -> OSIntegrationManagerLinux(get<FileSystem>(), get<CommandLine>(), get<CoroutineScope>(), log, get<ShellEnvironment>(), get<DotDesktopAccessor>(), get<() -> Unit>(named("updateIconCache")))
            }
        }

        // `JavaPreferences` is passed as is, not resolved from the container.
        single<EndUserAgreementManager> { EndUserAgreementManagerImpl(get<EuaConfig>(), JavaPreferences) }
    }
}
