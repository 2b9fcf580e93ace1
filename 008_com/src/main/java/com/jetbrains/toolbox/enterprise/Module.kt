/*
 * Declares the enterprise feature's Koin dependency-injection wiring and exposes it as one public
 * module. Most definitions are singletons built on first request, with their constructor
 * parameters resolved from the container. Several are also registered under interfaces, so code
 * that asks for ProtocolHandler, ToolConfigurator and similar types receives these
 * implementations. One singleton is built eagerly when the container starts, and that forces its
 * dependencies to be created then too.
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
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * A factory, so each request for ExtensionRegistrar yields a new EnterpriseExtensionRegistrar
 * rather than a shared one.
 */
private val enterpriseSerializersModule = module {
    factory { EnterpriseExtensionRegistrar() } bind ExtensionRegistrar::class
}

private val lazyEnterpriseModule = module {
    includes(enterpriseSerializersModule)

    // Enterprise config manager; the first constructor parameter keeps its default
    single<EnterpriseConfigManager> {
        EnterpriseConfigManagerImpl(fileSystem = get(), coroutineScope = get())
    }
    // binds makes one shared instance answer requests for its own class and for both listed
    // interfaces, so the invitation manager also appears among all ProtocolHandler instances.
    singleOf(::EnterpriseInvitationManagerImpl) binds arrayOf(
        EnterpriseInvitationManager::class,
        ProtocolHandler::class,
    )

    // A second ProtocolHandler binding: code that collects every ProtocolHandler receives this one
    // alongside the invitation manager.
    singleOf(::EnterpriseInstallPluginProtocolHandler) bind ProtocolHandler::class

    // Enterprise auth manager
    single<EnterpriseIntelliJAuthManager> {
        // Each of the five get() calls resolves one instance by the parameter type at that
        // position. getAll() gathers every definition bound to the last parameter's element type
        // into a list, which is empty if there are none.
        EnterpriseIntelliJAuthManagerImpl(get(), get(), get(), get(), get(), getAll())
    }

    // Tool configurator
    singleOf(::EnterpriseToolConfiguratorImpl) binds arrayOf(
        EnterpriseToolConfigurator::class,
        EnterpriseToolsRefresher::class,
        ToolConfigurator::class,
    )

    // Other managers
    singleOf(::EnterpriseResetSettingsHandler) bind ResetToolSettingsHandler::class
    // Registered under their concrete class only. Each constructor parameter is resolved with
    // get(), so each needs a matching definition by the time the instance is first requested.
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

    //Restart notifier
    singleOf(::EnterpriseIntelliJToolRestartNotifier)

    singleOf(::EnterpriseIntelliJToolRestarter)

    //Serializers
    factory { EnterpriseExtensionRegistrar() } bind ExtensionRegistrar::class

    //Custom Header Contributor
    singleOf(::EnterpriseCustomHeaderContributor) bind CustomHeaderContributor::class
}

private val eagerEnterpriseModule = module {
    // Created at start so its constructor runs as soon as the module is loaded.
    single(createdAtStart = true) {
        // Building this at start resolves its four dependencies immediately, so a missing or
        // failing dependency shows up during container start instead of at first use.
        EnterpriseOnAuthStateChangeSetup(get(), get(), get(), get())
    }
}

// Full enterprise binding set: lazy and eager definitions.
val enterpriseModule = module {
    // Loading this single module brings in both the lazy and the eager definition sets.
    includes(lazyEnterpriseModule)
    includes(eagerEnterpriseModule)
}
