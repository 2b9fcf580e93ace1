/*
 * Builds the enterprise components by resolving each collaborator from the current Koin scope with
 * get and passing it positionally to a constructor. The components feed one another. The
 * required-plugins manager draws on the batch loader, the installer and the channel detector, and
 * the batch loader in turn on the ETag provider and the download URL resolver. The restarter draws
 * on the restart notifier and its payload composer. Each get runs when its factory runs, so every
 * requested type must be registered in the module graph or Koin fails at creation time. Argument
 * order must follow each constructor's parameter order.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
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
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller as IntellijPluginInstaller
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.datetime.Clock
import name.kropp.kotlinx.gettext.I18n
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Koin factory functions for the enterprise module. They build the enterprise
// plugin, notification, restart and settings components from objects resolved
// in the given scope.

private fun Scope.createEnterpriseDisabledPluginsChangesCalculator(holder: ParametersHolder): EnterpriseDisabledPluginsChangesCalculator {
  // The changes calculator and the disabled-plugins manager below both wrap the
  // IntelliJDisabledPluginsManager definition. Whether they share one instance depends on how that
  // type is registered.
  return EnterpriseDisabledPluginsChangesCalculator(get<IntelliJDisabledPluginsManager>())
}

private fun Scope.createEnterpriseDisabledPluginsManager(holder: ParametersHolder): EnterpriseDisabledPluginsManager {
  return EnterpriseDisabledPluginsManager(get<IntelliJDisabledPluginsManager>())
}

private fun Scope.createEnterprisePluginChannelDetector(holder: ParametersHolder):EnterprisePluginChannelDetector {
  // The Impl is returned as the EnterprisePluginChannelDetector interface, so the required-plugins
  // manager below resolves it by that interface type.
  return EnterprisePluginChannelDetectorImpl(get<FileSystem>(),get<EnterprisePluginSubscriptionsPathResolver>())
}

private fun Scope.createEnterpriseRequiredPluginsManager(holder: ParametersHolder):EnterpriseRequiredPluginsManager {
  // Resolving this manager also builds the channel detector, batch loader and installer from this
  // file's factories. Through the installer it builds the notification manager too.
  return EnterpriseRequiredPluginsManager(get<FileSystem>(), get<IntellijDirectoriesPathResolver>(),
                                          get<IntellijPluginVersionDetector>(), get<EnterprisePluginsBatchLoader>(),
                                          get<EnterprisePluginInstaller>(),get<EnterprisePluginChannelDetector>())
}

private fun Scope.createEnterprisePluginsBatchLoader(holder: ParametersHolder):EnterprisePluginsBatchLoader {
  // Requests the IntelliJPluginDownloader registered under the "enterprise" qualifier, a separate
  // definition from the unqualified downloader used by the installation manager. Without a
  // definition carrying that name, resolution fails here.
  return EnterprisePluginsBatchLoader(get<AvailableToolProvider>(), get<EnterpriseConfigManager>(),
                                     get<EnterprisePluginETagProvider>(), get<EnterprisePluginDownloadUrlResolver>(),
                                     get<IntelliJPluginDownloader>(named("enterprise")))
}

private fun Scope.createEnterprisePluginInstallationManager(holder: ParametersHolder):EnterprisePluginInstallationManager {
  // Uses the unqualified IntelliJPluginDownloader rather than the "enterprise" one, while sharing
  // the config manager and ETag provider with the batch loader.
  return EnterprisePluginInstallationManagerImpl(get<FileSystem>(), get<EnterpriseConfigManager>(),
                                                 get<EnterprisePluginETagProvider>(), get<IntelliJPluginDownloader>(),
                                                 get<EnterprisePluginInstaller>())
}

private fun Scope.createEnterpriseNotificationManager(holder: ParametersHolder):EnterpriseNotificationManager {
  // The Clock is resolved from the scope, so the time source is whichever Clock definition the
  // module graph provides.
  return EnterpriseNotificationManager(get<Clock>())
}

private fun Scope.createEnterpriseToolOptionsProvider(holder: ParametersHolder):EnterpriseToolOptionsProvider {
  // Takes the same three dependencies as the feed filter provider below, in the same order.
  return EnterpriseToolOptionsProviderImpl(get<DownloadManager>(), get<EnterpriseConfigManager>(),
                                           get<ToolboxEnterpriseAccountProvider>())
}

private fun Scope.createEnterpriseFeedFilterProvider(holder: ParametersHolder):EnterpriseFeedFilterProvider {
  return EnterpriseFeedFilterProvider(get<DownloadManager>(), get<EnterpriseConfigManager>(),
                                      get<ToolboxEnterpriseAccountProvider>())
}

private fun Scope.createEnterprisePluginETagProvider(holder: ParametersHolder):EnterprisePluginETagProvider {
  // Shares the IntelliJ directories path resolver with the required-plugins manager.
  return EnterprisePluginETagProvider(get<FileSystem>(),get<IntellijDirectoriesPathResolver>())
}

private fun Scope.createEnterprisePluginInstaller(
  holder: ParametersHolder,
):EnterprisePluginInstaller {
  // IntellijPluginInstaller is an import alias, so this resolves the definition registered for
  // ToolPluginInstaller.
  return EnterprisePluginInstaller(get<IntellijPluginInstaller>(), get<EnterpriseNotificationManager>())
}

private fun Scope.createEnterprisePluginDownloadUrlResolver(
  holder: ParametersHolder,
):EnterprisePluginDownloadUrlResolver {
  return EnterprisePluginDownloadUrlResolver()
}

private fun Scope.createEnterpriseRestartNotificationPayloadComposer(holder: ParametersHolder): EnterpriseRestartNotificationPayloadComposer {
  return EnterpriseRestartNotificationPayloadComposer(get<I18n>())
}

private fun Scope.createEnterpriseIntelliJToolRestartNotifier(holder: ParametersHolder): EnterpriseIntelliJToolRestartNotifier {
  // The composer requested last is the one built by the factory above, and the restarter below
  // reaches it through this notifier.
  return EnterpriseIntelliJToolRestartNotifier(get<IntelliJLocalAddressInfoProvider>(), get<IntelliJResponseManager>(),
                                               get<ToolRunningStatusChecker>(), get<EnterpriseRestartNotificationPayloadComposer>())
}

private fun Scope.createEnterpriseIntelliJToolRestarter(holder: ParametersHolder): EnterpriseIntelliJToolRestarter {
  // Resolving the restarter pulls in the notifier, and through it the local address provider, the
  // response manager, the running-status checker and the payload composer.
  return EnterpriseIntelliJToolRestarter(get<EnterpriseIntelliJToolRestartNotifier>(), get<ProcessRunner>(), get<ProcessLauncher>())
}

private fun Scope.createEnterpriseSettingsControlIntervalsProvider(holder: ParametersHolder): EnterpriseSettingsControlIntervalsProvider {
  // Built from EnterpriseToolboxSettingsProvider, which must be registered where this scope can
  // reach it, like every other type requested in this file.
  return EnterpriseSettingsControlIntervalsProvider(get<EnterpriseToolboxSettingsProvider>())
}
