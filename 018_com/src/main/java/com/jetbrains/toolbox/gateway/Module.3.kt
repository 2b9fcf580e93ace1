/*
 * Builds the gateway services for Koin by resolving each constructor argument from the scope by
 * its type, so each dependency must have exactly one definition that matches. Every factory takes
 * a ParametersHolder, but only the project manager factory reads it; the others ignore it. Some
 * factories return a type other than the one they are declared to provide: the project list update
 * listener is served by a cached remote project source. The project manager factory resolves an
 * existing ProjectManager from the same scope and wraps it so it only exposes the remote projects
 * of one development environment.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateAggregator
import com.jetbrains.toolbox.integration.LocalDesktopManagerImpl
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectLauncher
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregatorImpl
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.openssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.ssh.openssh.GatewayAskpassHandler
import com.jetbrains.toolbox.openssh.OpenSshConnectionServiceImpl
import com.jetbrains.toolbox.gateway.ssh.openssh.SshConnectionInfoPreprocessor
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.filteredBy
import com.jetbrains.toolbox.tools.LocalToolStateManager

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Private factory functions of the gateway module's Koin wiring. They build the SSH,
// OpenSSH, remote project and tool-state services from the scope, plus the filter that
// matches projects to one development environment.

private fun Scope.createSshPasswordStore(parametersHolder: ParametersHolder): SshPasswordStore {
  return SshPasswordStore(get())
}

private fun Scope.createSshAuthenticationManager(parametersHolder: ParametersHolder): SshAuthenticationManager {
  return SshAuthenticationManager(get(), get(), get())
}

private fun Scope.createGatewayAskpassHandler(parametersHolder: ParametersHolder): GatewayAskpassHandler {
  return GatewayAskpassHandler(get())
}

private fun Scope.createLocalDesktopManager(parametersHolder: ParametersHolder): LocalDesktopManagerImpl {
  return LocalDesktopManagerImpl(get(), get())
}

private fun Scope.createSshConnectionInfoPreprocessor(parametersHolder: ParametersHolder): SshConnectionInfoPreprocessor {
  return SshConnectionInfoPreprocessor(get())
}

private fun Scope.createOpenSshConnectionService(parametersHolder: ParametersHolder): OpenSshConnectionServiceImpl {
  // All nine arguments are resolved by type alone, so their order depends only on the
  // constructor's parameter types; adding a second definition of any of those types would make
  // resolution ambiguous.
  return OpenSshConnectionServiceImpl(get(), get(), get(), get(), get(), get(), get(), get(), get())
}

private fun Scope.createRemoteProjectLauncher(parametersHolder: ParametersHolder): RemoteProjectLauncher {
  return RemoteProjectLauncher(get())
}

private fun Scope.createRemoteProjectDetector(parametersHolder: ParametersHolder): RemoteProjectDetector {
  return RemoteProjectDetector(get())
}

private fun Scope.createRemoteToolLaunchMethodUpdater(parametersHolder: ParametersHolder): RemoteToolLaunchMethodUpdater {
  return RemoteToolLaunchMethodUpdater(get(), get())
}

private fun Scope.createCachedRemoteProjectLaunchMethodUpdater(parametersHolder: ParametersHolder): CachedRemoteProjectLaunchMethodUpdater {
  return CachedRemoteProjectLaunchMethodUpdater(get(), get(), get())
}

private fun Scope.createRemoteProjectCache(parametersHolder: ParametersHolder): RemoteProjectCache {
  // The cache file name is appended to the toolbox cache location, so the remote project list is
  // kept at that location under remote_projects.json; the second argument is resolved by type like
  // the others.
  return RemoteProjectCache(get<WellKnownPaths>().toolboxCacheLocation.resolve("remote_projects.json"), get())
}

private fun Scope.createRemoteProjectSource(parametersHolder: ParametersHolder): RemoteProjectSource {
  return RemoteProjectSource(get(), get(), get())
}

private fun Scope.createRemoteProjectStatusAggregator(parametersHolder: ParametersHolder): RemoteProjectStatusAggregatorImpl {
  return RemoteProjectStatusAggregatorImpl(get(), get(), get())
}

private fun Scope.createRemoteToolStateAggregator(parametersHolder: ParametersHolder): RemoteToolStateAggregator {
  // The tool state manager is resolved as the local implementation.
  return RemoteToolStateAggregator(get(), get<LocalToolStateManager>(), get())
}

private fun Scope.createRemoteProjectListUpdateListener(parametersHolder: ParametersHolder): RemoteProjectListUpdateListener {
  // Callers that ask for the listener interface receive a CachedRemoteProjectSource.
  return CachedRemoteProjectSource(get(), get())
}

/**
 * The type check comes first so the smart cast allows reading environmentId; any project that is
 * not a RemoteProject yields false, whatever its other fields. For example, a remote project whose
 * environmentId equals the given one yields true, and one from another environment yields false.
 */
private fun isProjectInEnvironment(environmentId: RemoteProject.EnvironmentId, project: Project): Boolean =
  project is RemoteProject && project.environmentId == environmentId

private fun Scope.createProjectManager(parametersHolder: ParametersHolder): ProjectManager {
  // The caller must pass a DevEnvironmentId when resolving the manager; it is converted once, and
  // the predicate below reuses the converted value for every project.
  val environmentId = parametersHolder.get<DevEnvironmentId>().toProjectEnvironmentId()

  // The filtered manager is a view over the ProjectManager resolved from the scope, and it keeps
  // only projects that pass the environment check.
  return get<ProjectManager>()
    .filteredBy { project ->
      isProjectInEnvironment(environmentId, project)
    }
}
