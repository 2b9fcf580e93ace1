package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.config.EnterpriseAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.JBAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.impl.ClientConnectionHandler
import com.jetbrains.toolbox.gateway.impl.RemoteEventHandler
import com.jetbrains.toolbox.gateway.impl.RemoteProxyPasswordConfigurationProvider
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocationImpl
import com.jetbrains.app.daemon.openssh.impl.SshOutputDumpImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.tools.ToolHintParserImpl
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.project.ProjectManager

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import org.koin.core.scope.Scope

/**
 * Collects every binding registered as RemoteToolboxConfigurationProvider in this scope. A
 * provider that is registered only under its concrete type is not included.
 */
private fun createRemoteToolboxConfigurationManager(scope: Scope, parametersHolder: ParametersHolder): RemoteToolboxConfigurationManager {
  return RemoteToolboxConfigurationManager(
        remoteToolboxConfigurationProviders = scope.getAll<RemoteToolboxConfigurationProvider>()
      )
}

private fun createJBAccountConfigurationProvider(scope: Scope, parametersHolder: ParametersHolder): JBAccountConfigurationProvider {
  return JBAccountConfigurationProvider(account = scope.get())
}

private fun createEnterpriseAccountConfigurationProvider(scope: Scope, parametersHolder: ParametersHolder): EnterpriseAccountConfigurationProvider {
  return EnterpriseAccountConfigurationProvider(
          settingsManager = scope.get(),
          enterpriseAccountProvider = scope.get(),
          enterpriseConfigManager = scope.get(),
      )
}

private fun createRemoteProxyPasswordConfigurationProvider(scope: Scope, parametersHolder: ParametersHolder): RemoteProxyPasswordConfigurationProvider {
  return RemoteProxyPasswordConfigurationProvider(
          keychain = scope.get(),
      )
}

private fun createRemoteEventHandler(scope: Scope, parametersHolder: ParametersHolder): RemoteEventHandler {
  return RemoteEventHandler(
          notifications = scope.get(),
          snackbarManager = scope.get(),
          urlHandler = scope.get(),
      )
}

/**
 * Takes no dependencies but keeps the (Scope, ParametersHolder) signature so it fits Koin's
 * definition lambda like the others.
 */
private fun createToolToConnectionAssociationManager(scope: Scope, parametersHolder: ParametersHolder): ToolToConnectionAssociationManager {
  return ToolToConnectionAssociationManager()
}

/**
 * Declared as the interface, so consumers resolve DevEnvironmentActionProvider and never see the
 * default implementation.
 */
private fun createDevEnvironmentActionProvider(scope: Scope, parametersHolder: ParametersHolder): DevEnvironmentActionProvider {
  return DefaultDevEnvironmentActionProvider(
          remoteDevLogArchiveCollector = scope.get(),
          uiGlobalState = scope.get(),
      )
}

/**
 * The named scope argument is resolved from the container by the constructor's parameter type; the
 * Koin Scope passed in here is not handed over.
 */
private fun createClientConnectionHandler(scope: Scope, parametersHolder: ParametersHolder): ClientConnectionHandler {
  return ClientConnectionHandler(
          pbcManager = scope.get(),
          clientConnectionTracker = scope.get(),
          keyAuthenticationManager = scope.get(),
          windowManager = scope.get(),
          uiGlobalState = scope.get(),
          i18nManager = scope.get(),
          scope = scope.get(),
      )
}

private fun createIntellijSshConfigImporter(scope: Scope, parametersHolder: ParametersHolder): IntellijSshConfigImporter {
  return IntellijSshConfigImporter(fileSystem = scope.get())
}

private fun createIntellijSshConfigManager(scope: Scope, parametersHolder: ParametersHolder): IntellijSshConfigManager {
  return IntellijSshConfigManager(
          toolManager = scope.get(),
          sshConfigImporter = scope.get(),
          directoriesPathResolver = scope.get(),
          scope = scope.get(),
      )
}

private fun createJbrDistributionProvider(scope: Scope, parametersHolder: ParametersHolder): JbrDistributionProvider {
  return JbrDistributionProvider()
}

// Resolves the project manager registered under the given qualifier for one dev environment.
private fun resolveProjectManager(
  scope: Scope,
  remote: StringQualifier,
  id: DevEnvironmentId
): ProjectManager = scope.get<ProjectManager>(remote) { parametersOf(id) }

/**
 * The project manager is resolved inside the lambda, so each call does a fresh lookup under the
 * remote qualifier with that id as its parameter. Nothing is resolved while the handler is built,
 * and a missing binding only fails when the lambda first runs.
 */
private fun createIdeConnectionRequestHandler(remote: StringQualifier, scope: Scope, parametersHolder: ParametersHolder): IdeConnectionRequestHandler {
  return IdeConnectionRequestHandler(
          toolHintParser = scope.get(),
          devEnvironmentManager = scope.get(),
          projectManagerResolver = { id -> resolveProjectManager(scope = scope, remote = remote, id = id) },
          customLaunchService = scope.get(),
          scope = scope.get(),
          )
}

/**
 * Exposed as the interface so callers do not depend on SshExecutableLocationImpl.
 */
private fun createSshExecutableLocation(scope: Scope, parametersHolder: ParametersHolder): SshExecutableLocation {
  return SshExecutableLocationImpl(
          settingsManager = scope.get(),
          commonOpenSshPathsProvider = scope.get(),
      )
}

private fun createToolHintParser(scope: Scope, parametersHolder: ParametersHolder): ToolHintParser {
  return ToolHintParserImpl()
}

/**
 * Returns the concrete type rather than an interface, which is what lets the diagnostic collector
 * factory resolve it.
 */
private fun createSshOutputDumpImpl(scope: Scope, parametersHolder: ParametersHolder): SshOutputDumpImpl {
  return SshOutputDumpImpl(
          fileSystem = scope.get(),
          backgroundTaskDispatcher = scope.get(),
          clock = scope.get(),
          scope = scope.get(),
      )
}

/**
 * Depends on the concrete SshOutputDumpImpl, so the dump has to stay resolvable under that class,
 * not only under an interface.
 */
private fun createSshDiagnosticInfoCollectorFactory(scope: Scope, parametersHolder: ParametersHolder): SshDiagnosticInfoCollectorFactory {
  return SshDiagnosticInfoCollectorFactory(
          sshOutputDumpImpl = scope.get(),
          fileSystem = scope.get(),
      )
}
