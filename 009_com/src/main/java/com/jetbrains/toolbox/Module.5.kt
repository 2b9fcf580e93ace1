/*
 * Builds the core Koin dependency wiring. coreModule merges two modules: one filled by
 * lazyCoreModuleDefinition, and one of singletons flagged createdAtStart. The eager singletons
 * pull managers, settings, a CoroutineContext and a CoroutineScope from the Koin graph through
 * get, so every type they request must be registered in a loaded module or startup resolution
 * fails. The IntelliJ notifier builds its response manager and processor chain by hand instead of
 * asking Koin for them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.enterprise.EnterpriseAppVersionChecker
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.LegacyEnterpriseNotificationManager
import com.jetbrains.toolbox.intellij.IntellijAddressParserImpl
import com.jetbrains.toolbox.intellij.notification.IdeNotificationsProvider
import com.jetbrains.toolbox.intellij.notification.LegacyIntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.notification.processor.IdeConnector
import com.jetbrains.toolbox.intellij.notification.processor.IdeResponseManager
import com.jetbrains.toolbox.intellij.notification.processor.IdeRestartNotificationProcessor
import com.jetbrains.toolbox.intellij.notification.processor.IdeUpdateNotificationProcessor
import com.jetbrains.toolbox.intellij.notification.processor.NotificationProcessor
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.UpdateManager
import com.jetbrains.toolbox.manager.tool.MigrationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.managers.LazyToolManagerProvider
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext
import name.kropp.kotlinx.gettext.I18n
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The DSL receiver is passed in so the helper registers definitions straight into this module.
 * These definitions are created on first request unless a definition sets its own createdAtStart.
 */
private val lazyCoreModule = module(createdAtStart = false) {
    lazyCoreModuleDefinition(this)
}

// Every definition here is created when Koin starts.
private val eagerCoreModule = module(createdAtStart = false) {
    single<LegacyIntelliJUpdateNotifier>(createdAtStart = true) {
        // One response manager is shared by the restart and update processors, so both use the
        // same connector and address parser.
        val ideResponseManager =
            IdeResponseManager(IdeConnector(), IntellijAddressParserImpl)
        // The restart processor is passed first and the update processor second, followed by the
        // coroutine context from Koin.
        val notificationProcessor = NotificationProcessor(
            IdeRestartNotificationProcessor(
                get<ApplicationManager>(),
                get<StatisticsManager>(),
                ideResponseManager
            ),
            IdeUpdateNotificationProcessor(
                get<ApplicationManager>(),
                get<StatisticsManager>(),
                ideResponseManager
            ),
            get<CoroutineContext>()
        )
        // The notifier and its nested IdeNotificationsProvider each look up
        // ApplicationPendingActions and UpdateManager from Koin.
        LegacyIntelliJUpdateNotifier(
            get<ApplicationManagerModelHolder>(),
            get<ApplicationPendingActions>(),
            get<UpdateManager>(),
            IdeNotificationsProvider(
                get<ApplicationPendingActions>(),
                get<UpdateManager>(),
                get<LegacyEnterpriseNotificationManager>(),
                IntellijAddressParserImpl
            ),
            notificationProcessor
        )
    }
    // Because this initializer is eager, resolving it forces ToolManager to be built at startup as
    // well.
    single<LazyToolManagerProvider.Initializer>(createdAtStart = true) { LazyToolManagerProvider.Initializer(get<ToolManager>()) }
    single<EnterpriseAppVersionChecker>(createdAtStart = true) {
        EnterpriseAppVersionChecker(
            get<EnterpriseConfigManager>(),
            get<DownloadManager>(),
            get<ApplicationsRefresher>(),
            get<UpdateManager>(),
            get<SnackbarManager>()
        )
    }
    // Only the settings property of SettingsManager is passed, read when this singleton is
    // created.
    single<AutoUpdateToolsAppSettingSubscription>(createdAtStart = true) {
        AutoUpdateToolsAppSettingSubscription(
            get<SettingsManager>().settings,
            get<ToolManager>()
        )
    }
    // This asks for the concrete UpdateManagerImpl and ApplicationManagerImpl types, so those must
    // be resolvable under their own types, not only under their interfaces.
    single<AutoUpdateManager>(createdAtStart = true) {
        AutoUpdateManager(
            get<UpdateManagerImpl>(),
            get<SettingsManager>(),
            get<ApplicationManagerImpl>(),
            get<ProgressManager>(),
            get<ApplicationPendingActions>(),
            get<ApplicationManagerModelHolder>(),
            get<MigrationManager>(),
            get<CoroutineContext>()
        ) {
            // Passed as a lambda, so the connection check runs whenever AutoUpdateManager calls
            // it, not once when the singleton is built.
            Win32Integration.isUnrestrictedConnection()
        }
    }
    // This receives a CoroutineScope, whereas AutoUpdateManager receives a CoroutineContext.
    single<UpdatesAvailableNotifier>(createdAtStart = true) {
        UpdatesAvailableNotifier(
            get<ApplicationsRefresher>(),
            get<UpdateManager>(),
            get<ToolManager>(),
            get<Notifications>(),
            get<I18n>(),
            get<CoroutineScope>()
        )
    }
}

/**
 * Eager instances are created only after all modules are loaded, so eager definitions can depend
 * on lazy ones regardless of include order.
 */
val coreModule: Module = module {
    includes(lazyCoreModule)
    includes(eagerCoreModule)
}
