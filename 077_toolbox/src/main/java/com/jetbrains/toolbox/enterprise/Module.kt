/*
 * Wires the enterprise feature into Koin dependency injection. Most services are singletons built
 * by constructor reference, so Koin fills each constructor parameter with get() from the same
 * graph. Several are also bound to shared interfaces such as ProtocolHandler or ToolConfigurator,
 * so one instance answers to every listed type. The exported enterpriseModule merges a lazy
 * module, whose singletons are built on first request, with an eager one whose setup object pulls
 * its dependencies out of the lazy part at start.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloader
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import org.koin.core.module.dsl.singleOf

private val enterpriseSerializersModule = module {
    // A factory, not a single, so each lookup of ExtensionRegistrar gets a new
    // EnterpriseExtensionRegistrar.
    factory { EnterpriseExtensionRegistrar() } bind ExtensionRegistrar::class
}

private val lazyEnterpriseModule = module {
    includes(enterpriseSerializersModule)

    // Declared with the interface as its type, so the instance is found as
    // EnterpriseConfigManager; asking for EnterpriseConfigManagerImpl itself would find no
    // definition.
    single<EnterpriseConfigManager> { EnterpriseConfigManagerImpl(fileSystem = get(), scope = get()) }
    singleOf(::EnterpriseInvitationManagerImpl) binds arrayOf(EnterpriseInvitationManager::class, ProtocolHandler::class)
    singleOf(::EnterpriseInstallPluginProtocolHandler) bind ProtocolHandler::class
    singleOf(::EnterpriseIntelliJAuthManager)
    // One shared instance stands behind all three types, so any state it keeps is the same
    // whichever interface a caller asks for.
    singleOf(::EnterpriseToolConfiguratorImpl) binds arrayOf(EnterpriseToolConfigurator::class, EnterpriseToolsRefresher::class, ToolConfigurator::class)
    singleOf(::EnterpriseResetSettingsHandler) bind ResetToolSettingsHandler::class
    singleOf(::EnterpriseVmOptionsManager)
    singleOf(::EnterprisePluginDownloader)
    singleOf(::EnterpriseDisabledPluginsManager)
    singleOf(::EnterprisePluginChannelDetector)
    singleOf(::EnterpriseRequiredPluginsManager)
    singleOf(::EnterprisePluginsBatchLoader)
    singleOf(::EnterprisePluginInstallationManager)
    singleOf(::EnterpriseNotificationManager)
    singleOf(::EnterpriseToolOptionsProvider)
    singleOf(::FeedFilterProvider)
    singleOf(::EnterprisePluginETagProvider)
    singleOf(::EnterprisePluginInstaller)
    singleOf(::EnterprisePluginDownloadUrlResolver)
    singleOf(::EnterpriseRestartNotificationPayloadComposer)
    singleOf(::EnterpriseIntelliJToolRestartNotifier)
    singleOf(::EnterpriseIntelliJToolRestarter)
    factory { EnterpriseExtensionRegistrar() } bind ExtensionRegistrar::class
}

private val eagerEnterpriseModule = module {
    // With createdAtStart, Koin builds this when it starts with the module, not on first get();
    // building it also creates the config manager and the other dependencies passed in below.
    single(createdAtStart = true) {
        EnterpriseOnAuthStateChangeSetup(
            enterpriseConfigManager = get(),
            toolManager = get(),
            toolConfigurator = get(),
            scope = get()
        )
    }
}

val enterpriseModule = module {
    includes(lazyEnterpriseModule)
    includes(eagerEnterpriseModule)
}
