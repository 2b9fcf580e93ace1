package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.deploy.DownloadableToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.LocalSnapshotToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.RemoteDevLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateAggregator
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.project.RemoteProjectLogCollector
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregatorImpl
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.filteredBy
import com.jetbrains.toolbox.tools.LocalToolStateManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Koin definitions that build the remote project, log and agent distribution services.
private fun Scope.createProjectLaunchMethodUpdater(it: ParametersHolder): CachedRemoteProjectLaunchMethodUpdater {
    val manager = get<DevEnvironmentManager>()
    val source = get<CachedRemoteProjectSource>()
    val parser = get<ToolHintParser>()
    return CachedRemoteProjectLaunchMethodUpdater(manager, source, parser, get<CoroutineScope>())
}

private fun Scope.createRemoteProjectCache(it: ParametersHolder): RemoteProjectCache {
    // The remote project cache is kept as remote_projects.json inside the Toolbox cache directory.
    val path = get<WellKnownPaths>().toolboxCacheLocation.resolve("remote_projects.json")
    return RemoteProjectCache(path, get<FileSystem>())
}

private fun Scope.createRemoteProjectSource(it: ParametersHolder): RemoteProjectSource {
    val manager = get<DevEnvironmentManager>()
    val cache = get<RemoteProjectCache>()
    return RemoteProjectSource(manager, cache, get<CoroutineScope>())
}

private fun Scope.createRemoteProjectStatusAggregator(it: ParametersHolder): RemoteProjectStatusAggregatorImpl {
    val manager = get<DevEnvironmentManager>()
    val manager1 = get<ToolProcessManager>()
    return RemoteProjectStatusAggregatorImpl(manager, manager1, get<CoroutineScope>())
}

private fun Scope.createRemoteToolStateAggregator(it: ParametersHolder): RemoteToolStateAggregator {
    val manager = get<DevEnvironmentManager>()
    // This is resolved as LocalToolStateManager but passed as a plain ToolStateManager, so the
    // aggregator sees local tool state.
    val manager1: ToolStateManager = get<LocalToolStateManager>()
    return RemoteToolStateAggregator(manager, manager1, get<CoroutineScope>())
}

private fun Scope.createCachedRemoteProjectSource(it: ParametersHolder): CachedRemoteProjectSource {
    val manager = get<DevEnvironmentManager>()
    return CachedRemoteProjectSource(manager, get<CoroutineScope>())
}

private fun Scope.createCachedRemoteProjectSourceForDetector(it: ParametersHolder): CachedRemoteProjectSource {
    // This resolves the existing CachedRemoteProjectSource binding instead of constructing one, so
    // the detector gets whatever instance that binding yields.
    return get<CachedRemoteProjectSource>()
}

// Keeps only remote projects that belong to the given environment.
private fun isProjectInEnvironment(environmentId: RemoteProject.EnvironmentId, project: Project): Boolean {
    // Local projects never match, because only a RemoteProject carries an environmentId.
    return project is RemoteProject && project.environmentId == environmentId
}

private fun Scope.createFilteredProjectManager(parameters: ParametersHolder): ProjectManager {
    // The DevEnvironmentId must be supplied as a parameter when resolving, or Koin fails to find
    // it.
    val environmentId = parameters.get<DevEnvironmentId>().toProjectEnvironmentId()
    // The result is a filtered view over the shared ProjectManager, limited to one environment.
    return get<ProjectManager>().filteredBy { isProjectInEnvironment(environmentId, it) }
}

private fun Scope.createRemoteProjectLogCollector(parameters: ParametersHolder): ProjectLogCollector {
    // The environment comes from the caller's parameters, so each environment gets its own
    // collector.
    val id = parameters.get<DevEnvironmentId>()
    val manager = get<ProjectManager>()
    val collector = get<RemoteDevLogArchiveCollector>()
    return RemoteProjectLogCollector(id, manager, collector, get<CoroutineScope>())
}

private fun Scope.createRemoteDevLogArchiveCollector(it: ParametersHolder): RemoteDevLogArchiveCollector {
    val system = get<FileSystem>()
    val manager = get<ToolCounterpartManager>()
    // The qualifiers here and below must match the names used where these values are defined, or
    // resolution fails.
    val collector = get<ToolLogCollector>(named("remoteLogCollector"))
    val manager1 = get<DevEnvironmentManager>()
    val manager2 = get<OSIntegrationManager>()
    val path = get<Path>(named("log-dir"))
    val s = get<String>(named("log-prefix"))
    return RemoteDevLogArchiveCollectorImpl(system, manager, collector, manager1, manager2, path, s, get<FileUtils>())
}

private fun Scope.createAgentDistributionProvider(it: ParametersHolder): AgentDistributionProvider {
    val provider: AgentDistributionProvider
    // Snapshot builds take the agent from a local snapshot distribution, and all other builds
    // download it. Both paths draw on the same JbrDistributionProvider.
    if (Build.isSNAPSHOT) {
        val provider1 = get<JbrDistributionProvider>()
        provider = LocalSnapshotToolboxAgentDistributionProvider(provider1, get<FileSystem>())
    } else {
        val manager = get<DownloadManager>()
        val manager1 = get<SnackbarManager>()
        provider = DownloadableToolboxAgentDistributionProvider(
            manager,
            manager1,
            jbrDistributionProvider = get<JbrDistributionProvider>()
        )
    }
    return provider
}

private fun Scope.getDefaultAgentDistributionProvider(it: ParametersHolder): AgentDistributionProvider {
    // This returns whatever is registered under the "defaultAgentProvider" qualifier.
    return get<AgentDistributionProvider>(named("defaultAgentProvider"))
}
