/*
 * Builds the enterprise components of the app through Koin: each private extension on Scope
 * creates one class, and every constructor argument is resolved from the same scope with get().
 * None of the functions reads its ParametersHolder, so callers cannot change what gets built.
 * Several functions build objects that other functions here consume. For example, the notification
 * manager goes into the plugin installer, and that installer goes into both the required-plugins
 * manager and the installation manager. The ETag provider, account provider and config manager are
 * shared by the batch loader and the installation manager, so each of these gets whatever single
 * instance or fresh object the scope's definitions supply.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetectorImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManagerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Binds the channel detector interface to its file-system backed implementation.
private fun Scope.createEnterprisePluginChannelDetector(params: ParametersHolder): EnterprisePluginChannelDetector =
    EnterprisePluginChannelDetectorImpl(
        fileSystem = get(),
        subscriptionsPathResolver = get()
    )

/**
 * The manager is given only an internal disabled-plugins manager, which it receives from the scope
 * rather than creating itself.
 */
private fun Scope.createEnterpriseDisabledPluginsManager(params: ParametersHolder) =
    EnterpriseDisabledPluginsManager(internalDisabledPluginsManager = get())

/**
 * The calculator takes a dependency named disabledPluginsManager. Which object fills it depends on
 * the scope's type bindings, not on the function above.
 */
private fun Scope.createEnterpriseDisabledPluginsChangesCalculator(params: ParametersHolder) =
    EnterpriseDisabledPluginsChangesCalculator(disabledPluginsManager = get())

/**
 * Getting the installer here builds the chain described in the overview, so this manager also
 * depends on the notification manager and its clock.
 */
private fun Scope.createEnterpriseRequiredPluginsManager(params: ParametersHolder) =
    EnterpriseRequiredPluginsManager(
        fileSystem = get(),
        pathResolver = get(),
        pluginDetector = get(),
        pluginsDownloader = get(),
        enterprisePluginInstaller = get()
    )

/**
 * This loader combines the channel detector and the download URL resolver built in this file with
 * the same ETag and account providers that the installation manager uses.
 */
private fun Scope.createEnterprisePluginsBatchLoader(params: ParametersHolder) =
    EnterprisePluginsBatchLoader(
        availableToolProvider = get(),
        configManager = get(),
        enterpriseAccountProvider = get(),
        enterprisePluginETagProvider = get(),
        pluginChannelDetector = get(),
        pluginDownloadUrlResolver = get(),
        intellijPluginDownloader = get()
    )

/**
 * The declared return type is the interface, so code resolving EnterprisePluginInstallationManager
 * receives this file-system and downloader backed implementation.
 */
private fun Scope.createEnterprisePluginInstallationManager(params: ParametersHolder): EnterprisePluginInstallationManager =
    EnterprisePluginInstallationManagerImpl(
        fileSystem = get(),
        enterpriseConfigManager = get(),
        enterpriseAccountProvider = get(),
        enterprisePluginETagProvider = get(),
        intellijPluginDownloader = get(),
        enterprisePluginInstaller = get()
    )

/**
 * Its only input is a clock from the scope, so any time it uses comes from that injected source
 * and not from a direct call to the system time.
 */
private fun Scope.createEnterpriseNotificationManager(params: ParametersHolder) =
    EnterpriseNotificationManager(clock = get())

/**
 * It is declared as the interface type and takes the same three dependencies as the feed filter
 * provider below.
 */
private fun Scope.createEnterpriseToolOptionsProvider(params: ParametersHolder): EnterpriseToolOptionsProvider =
    EnterpriseToolOptionsProviderImpl(
        downloadManager = get(),
        enterpriseConfigManager = get(),
        enterpriseAccountProvider = get()
    )

// Keeps enterprise feed filtering behavior wired with the same account/config/download dependencies as tool options.
private fun Scope.createEnterpriseFeedFilterProvider(params: ParametersHolder) =
    EnterpriseFeedFilterProvider(
        downloadManager = get(),
        enterpriseConfigManager = get(),
        enterpriseAccountProvider = get()
    )

// Resolves FileSystem and path resolver for the enterprise plugin ETag provider.
private fun Scope.createEnterprisePluginETagProvider(params: ParametersHolder) =
    EnterprisePluginETagProvider(
        fileSystem = get(),
        pathResolver = get()
    )

// Resolves the base IntelliJ installer and notification manager.
private fun Scope.createEnterprisePluginInstaller(params: ParametersHolder) =
    EnterprisePluginInstaller(
        intellijPluginInstaller = get(),
        enterpriseNotificationManager = get()
    )

// The download URL resolver has no dependencies.
private fun Scope.createEnterprisePluginDownloadUrlResolver(params: ParametersHolder) =
    EnterprisePluginDownloadUrlResolver()

/**
 * The composer needs only the i18n service. The restart notifier below takes it as the object that
 * builds its notification payloads.
 */
private fun Scope.createEnterpriseRestartNotificationPayloadComposer(params: ParametersHolder) =
    EnterpriseRestartNotificationPayloadComposer(i18n = get())

// Injects restart-time dependencies for response channels, address resolution, and notification payload creation.
private fun Scope.createEnterpriseIntelliJToolRestartNotifier(params: ParametersHolder) =
    EnterpriseIntelliJToolRestartNotifier(
        intelliJLocalAddressInfoProvider = get(),
        intelliJResponseManager = get(),
        enterpriseRestartNotificationPayloadComposer = get()
    )
