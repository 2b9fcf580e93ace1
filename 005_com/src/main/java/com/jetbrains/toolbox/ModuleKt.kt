/*
 * Registers two dependency-injection definitions in a Koin lazy module: a FUS assistant provider
 * and a ServiceManager singleton. Each is built by a lambda that pulls its collaborators from the
 * container, so every type fetched with get must be registered in some loaded module, or
 * resolution fails when the definition is first requested.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.dsl.lazyModule

// Core singletons: notifications, analytics, statistics, agreement, services and the
// applications refresher, each built from the scope's registered dependencies.
val lazyCoreModule = lazyModule {
    // The user id comes from deviceId() rather than from a registered type.
    fusAssistantProvider {
        FusAssistantProviderImpl(
            userId = deviceId(),
            downloadManager = get<DownloadManager>()
        )
    }

    // Bound to the ServiceManager interface, so callers resolve the interface, and Koin keeps one
    // ServiceManagerImpl per container.
    single<ServiceManager> {
        // getAll gathers every registered ServiceGenerator and yields an empty list if there are
        // none, whereas each get throws when its type is absent.
        ServiceManagerImpl(
            serviceGenerators = getAll<ServiceGenerator>(),
            remoteApplicationsAccess = get<RemoteApplicationsAccess>(),
            statisticsManager = get<StatisticsManager>(),
            backgroundTaskScheduler = get<BackgroundTaskScheduler>(),
            coroutineScope = get<CoroutineScope>()
        )
    }

}
