/*
 * Builds the gateway services of a Koin dependency graph: each function gets the Koin Scope and
 * call-time parameters and assembles one object from definitions it resolves from that scope. Only
 * createProjectLogCollector reads its parameters, taking a DevEnvironmentId from them; the rest
 * use the scope alone. Some types built here are requested by other factories too, such as
 * RemoteDevLogArchiveCollector for the project log collector and action provider, and
 * IntellijSshConfigImporter for its manager. Lookups happen when a factory runs, so every type and
 * name it asks for must already be registered in the scope, or Koin fails the resolution.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.gateway.config.JBAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.deploy.DownloadableToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.LocalSnapshotToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.RemoteDevLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.impl.ClientConnectionHandler
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteEventHandler
import com.jetbrains.toolbox.gateway.impl.RemoteProxyPasswordConfigurationProvider
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.RemoteProjectLogCollector
import com.jetbrains.toolbox.openssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocationImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.openssh.CommonOpenSshPathsProvider
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Factory functions that build the Koin definitions for the gateway module. Each function
// receives the Koin scope and resolves its dependencies from it, then returns the object to register.
internal fun createProjectLogCollector(
  scope: Scope,
  parameters: ParametersHolder,
): ProjectLogCollector {
  // The environment id is the one value taken from the call-time parameters, so whoever requests a
  // ProjectLogCollector must pass it with parametersOf; without it the parameters lookup fails
  // before the collector is built.
  return RemoteProjectLogCollector(
    parameters.get<DevEnvironmentId>(),
    scope.get<ProjectManager>(),
    scope.get<RemoteDevLogArchiveCollector>(),
    scope.get<CoroutineScope>()
  )
}

internal fun createRemoteDevLogArchiveCollector(
  scope: Scope,
  parameters: ParametersHolder,
): RemoteDevLogArchiveCollector {
  // Three lookups here are by name: the ToolLogCollector named "remoteLogCollector", a Path named
  // "log-dir" and a String named "log-prefix". These names must match the registering definitions
  // exactly, because an unqualified Path or String would resolve a different definition or none.
  return RemoteDevLogArchiveCollectorImpl(
    fileSystem = scope.get<FileSystem>(),
    toolCounterpartManager = scope.get<ToolCounterpartManager>(),
    toolLogCollector = scope.get<ToolLogCollector>(named("remoteLogCollector")),
    devEnvironmentManager = scope.get<DevEnvironmentManager>(),
    osIntegrationManager = scope.get<OSIntegrationManager>(),
    logDirectory = scope.get<Path>(named("log-dir")),
    logPrefix = scope.get<String>(named("log-prefix")),
    fileUtils = scope.get<FileUtils>(),
  )
}

internal fun createToolboxAgentDistributionProvider(
  scope: Scope,
  parameters: ParametersHolder,
): ToolboxAgentDistributionProvider {
  // The branch is chosen each time this factory runs. A snapshot build only needs FileSystem in
  // the scope, while any other build also needs DownloadManager and SnackbarManager registered.
  return if (Build.isSNAPSHOT()) {
    // snapshot builds use the locally built agent
    LocalSnapshotToolboxAgentDistributionProvider(scope.get<FileSystem>())
  } else {
    DownloadableToolboxAgentDistributionProvider(
      downloadManager = scope.get<DownloadManager>(),
      snackbarManager = scope.get<SnackbarManager>()
    )
  }
}

internal fun createDefaultAgentProvider(
  scope: Scope,
  parameters: ParametersHolder,
): ToolboxAgentDistributionProvider {
  // Builds nothing itself: it returns the provider registered under the name
  // "defaultAgentProvider", so this definition hands out whatever that named one yields.
  return scope.get<ToolboxAgentDistributionProvider>(named("defaultAgentProvider"))
}

internal fun createRemoteToolboxConfigurationManager(
  scope: Scope,
  parameters: ParametersHolder,
): RemoteToolboxConfigurationManager {
  // getAll gathers every RemoteToolboxConfigurationProvider registered in the scope, such as the
  // account and proxy password providers if they are bound to that type. It gives an empty list
  // rather than an error when none are registered.
  return RemoteToolboxConfigurationManager(scope.getAll<RemoteToolboxConfigurationProvider>())
}

internal fun createJBAccountConfigurationProvider(
  scope: Scope,
  parameters: ParametersHolder,
): JBAccountConfigurationProvider {
  // Depends only on the JetBrains account provider from the scope.
  return JBAccountConfigurationProvider(scope.get<JetBrainsAccountProvider>())
}

internal fun createRemoteProxyPasswordConfigurationProvider(
  scope: Scope,
  parameters: ParametersHolder,
): RemoteProxyPasswordConfigurationProvider {
  // Needs the Keychain definition from the scope.
  return RemoteProxyPasswordConfigurationProvider(scope.get<Keychain>())
}

internal fun createRemoteEventHandler(
  scope: Scope,
  parameters: ParametersHolder,
): RemoteEventHandler {
  // Gathers the three UI-facing services the handler uses: notifications, snackbars and URL
  // handling.
  return RemoteEventHandler(
    notifications = scope.get<Notifications>(),
    snackbarManager = scope.get<SnackbarManager>(),
    urlHandler = scope.get<UrlHandler>()
  )
}

internal fun createToolToConnectionAssociationManager(
  scope: Scope,
  parameters: ParametersHolder,
): ToolToConnectionAssociationManager {
  // Takes nothing from the scope, and each call makes a new instance, so whether callers share one
  // depends on how this factory is registered.
  return ToolToConnectionAssociationManager()
}

internal fun createDevEnvironmentActionProvider(
  scope: Scope,
  parameters: ParametersHolder,
): DevEnvironmentActionProvider {
  return DefaultDevEnvironmentActionProvider(
    remoteDevLogArchiveCollector = scope.get<RemoteDevLogArchiveCollector>(),
    uiGlobalState = scope.get<UIGlobalState>()
  )
}

internal fun createClientConnectionHandler(
  scope: Scope,
  parameters: ParametersHolder,
): ClientConnectionHandler {
  // The scope's CoroutineScope is passed as the handler's operation scope, so work the handler
  // launches there runs in that scope.
  return ClientConnectionHandler(
    environmentManager = scope.get<DevEnvironmentManager>(),
    clientConnectionTracker = scope.get<ClientConnectionTracker>(),
    sshAuthenticationManager = scope.get<SshAuthenticationManager>(),
    windowManager = scope.get<WindowManager>(),
    uiGlobalState = scope.get<UIGlobalState>(),
    i18nManager = scope.get<I18nManager>(),
    opeationScope = scope.get<CoroutineScope>()
  )
}

internal fun createIntellijSshConfigImporter(
  scope: Scope,
  parameters: ParametersHolder,
): IntellijSshConfigImporter {
  // Needs only the FileSystem definition.
  return IntellijSshConfigImporter(scope.get<FileSystem>())
}

internal fun createIntellijSshConfigManager(
  scope: Scope,
  parameters: ParametersHolder,
): IntellijSshConfigManager {
  // The importer passed in is resolved from the scope, so the matching IntellijSshConfigImporter
  // definition must be registered alongside this one.
  return IntellijSshConfigManager(
    scope.get<ToolManager>(),
    scope.get<IntellijSshConfigImporter>()
  )
}

internal fun createJbrDistributionProvider(
  scope: Scope,
  parameters: ParametersHolder,
): JbrDistributionProvider {
  // Takes nothing from the scope.
  return JbrDistributionProvider()
}

internal fun createProjectManagerForId(
  scope: Scope,
  qualifier: StringQualifier,
  id: DevEnvironmentId
): ProjectManager {
  // Passes the id as the call-time parameter of the qualified ProjectManager definition, so a
  // parameterized definition there can build a manager for that environment. For example, two ids
  // give two separate lookups.
  return scope.get<ProjectManager>(
    qualifier = qualifier,
    parameters = { parametersOf(id) }
  )
}

internal fun createIdeConnectionRequestHandler(
  projectManagerQualifier: StringQualifier,
  scope: Scope,
  parameters: ParametersHolder,
): IdeConnectionRequestHandler {
  // The handler gets a function instead of a ProjectManager, so no lookup happens until it asks
  // for one by id. Each call repeats scope.get with the captured qualifier and scope.
  return IdeConnectionRequestHandler(
    { id: DevEnvironmentId -> createProjectManagerForId(scope, projectManagerQualifier, id) },
    scope.get<CoroutineScope>()
  )
}

internal fun createSshExecutableLocation(
  scope: Scope,
  parameters: ParametersHolder,
): SshExecutableLocation {
  // Resolves the settings manager and the common OpenSSH paths provider from the scope and hands
  // them to the implementation.
  return SshExecutableLocationImpl(
    scope.get<SettingsManager>(),
    scope.get<CommonOpenSshPathsProvider>()
  )
}
