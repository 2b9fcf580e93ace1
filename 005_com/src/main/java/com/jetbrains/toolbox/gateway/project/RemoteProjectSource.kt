/*
 * Keeps a map from remote environments to their cached project lists, seeded from the cache store
 * and written back to it on every change. The code follows the manager's providers, then each
 * provider's environments, then each environment's raw interfaces, and rebuilds one environment's
 * entry whenever the Agent's project list or the manually reported project stubs change. All
 * writers go through MutableStateFlow.update, so concurrent collectors replace entries atomically.
 * Entries whose provider or environment is no longer reported are dropped.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.agentNetworkApi.projects.dto.ProjectListDto
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import com.jetbrains.toolbox.gateway.utils.RemoteDataSnapshot
import com.jetbrains.toolbox.tools.model.ProjectId

import kotlin.time.Duration.Companion.seconds

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class RemoteProjectSource(
    private val providerManager: DevEnvironmentManager,
    private val remoteProjectCacheStorage: RemoteProjectCache,
    coroutineScope: CoroutineScope
) : RemoteProjectListUpdateListener {
    /**
     * Project ids per environment, built from stub paths and written only by onProjectListUpdated;
     * collectProjects reads them only for manually updated environments.
     */
    private val projectStubIds = MutableStateFlow<Map<DevEnvironmentId, Set<ProjectId>>>(emptyMap())
    /**
     * Holds one collecting job per provider, so a provider can be checked for an active collector
     * and its job cancelled when the provider vanishes.
     */
    private val environmentJobs = ConcurrentHashMap<DevEnvironmentProvider, Job>()
    /**
     * Starts from the cache contents, so projects are visible before any provider reports.
     */
    private val _projects = MutableStateFlow(remoteProjectCacheStorage.load())
    val projects = _projects.asStateFlow()
    /**
     * Bounds only the initial wait for a non-empty list; collection continues after it expires.
     */
    internal val projectCollectionDelay = 5.seconds

    init {
        coroutineScope.launch {
            // Collectors are launched in each provider's own scope, so a new provider list does
            // not cancel them. Collectors and cached entries of vanished providers are dropped,
            // and providers that are already collected are not collected again.
            providerManager.providers.collectLatest { providers ->
                retainProviders(providers.mapTo(mutableSetOf()) { it.id })
                (environmentJobs.keys - providers.toSet()).forEach { environmentJobs.remove(it)?.cancel() }
                // `!= true` matches both a missing job and a finished or cancelled one, so such
                // providers get a fresh collector.
                providers.filter { environmentJobs[it]?.isActive != true }.forEach { collectEnvironments(it) }
            }
        }

        coroutineScope.launch {
            // With collectLatest, a newer map cancels handling of the previous one if that is
            // still suspended.
            projects.collectLatest(remoteProjectCacheStorage::save)
        }
    }

    internal fun collectEnvironments(provider: DevEnvironmentProvider) {
        // Launched in the provider's scope, so the collector lives and dies with that provider
        // rather than with this source.
        val job = provider.coroutineScope.launch {
            // Each new environment list cancels every per-environment collector of the previous
            // list and starts them again.
            provider.environments.collectLatest { environments ->
                retainProjects(provider.id, environments.mapTo(mutableSetOf()) { it.id.environmentId })
                // The children stay inside this scope, so the cancellation from collectLatest
                // reaches every collectProjects call.
                coroutineScope {
                    environments.forEach { environment -> launch { collectProjects(environment) } }
                }
            }
        }
        // put returns any previous job for the same provider, which is cancelled so at most one
        // collector per provider remains.
        environmentJobs.put(provider, job)?.cancel()
    }

    internal suspend fun collectProjects(environment: DevEnvironment) {
        // A null stub set means no filtering of the projects reported by the Agent
        val projectStubIds: Flow<Set<ProjectId>?> = if (environment.isUpdatedManually()) {
            Logger.debug("${environment.id} projects are updated manually; projects detected by the Agent will be filtered.")
            // The entry stays null until onProjectListUpdated reports this environment, so nothing
            // is filtered before the first report.
            projectStubIds.map { it[environment.id] }
        } else {
            SingleStateFlow(null)
        }

        // A null value leaves the cached entry untouched; a new value cancels collection on the
        // previous interfaces.
        environment.rawInterfaces.collectLatest { rawInterfaces ->
            if (rawInterfaces != null) {
                // The refresh is requested before the list is subscribed to.
                rawInterfaces.projectManipulationService.refreshProjects()
                val remoteDataManager = rawInterfaces.remoteDataManager
                val projectsFlow = rawInterfaces.projectManipulationService.projects

                coroutineScope {
                    // Shares one upstream subscription between the timed wait and the combine
                    // below.
                    val projectsFlowState = projectsFlow.stateIn(this)

                    // The result only drives the log line; the combine runs either way, including
                    // on an empty list.
                    val projectsOrNull = withTimeoutOrNull(projectCollectionDelay) {
                        projectsFlowState.firstOrNull { it.projects.isNotEmpty() }
                    }

                    if (projectsOrNull == null) {
                        Logger.debug("No projects received from ${environment.id} in $projectCollectionDelay")
                    }

                    // Re-runs on every change of either flow; collect() does not return until this
                    // scope is cancelled.
                    projectsFlowState.combine(projectStubIds) { remoteProjects, stubIds ->
                        val snapshot = remoteDataManager.getAll(remoteProjects.allDataIds)
                        // A null stub set accepts every project, whereas an empty set rejects all
                        // of them.
                        val projectIdFilter = stubIds?.let { it::contains } ?: { _: ProjectId -> true }

                        val environmentDto = createCachedEnvironmentDto(
                            id = environment.id,
                            projectListDto = remoteProjects,
                            snapshot = snapshot,
                            projectIdFilter = projectIdFilter
                        )

                        // Replaces only this environment's entry, leaving the others unchanged.
                        _projects.update { current -> current + (environment.id to environmentDto) }
                    }.collect()
                }
            }
        }
    }

    internal fun retainProviders(providers: Set<DevEnvironmentProviderId>) {
        // Entries are kept only if their provider is still listed, so an empty set clears the map.
        _projects.update { currentProjects -> currentProjects.filterKeys { it.providerId in providers } }
    }

    // Drops the provider's cached environments that are no longer reported
    private fun retainProjects(providerId: DevEnvironmentProviderId, environments: Set<String>) {
        // With provider p and environments {a}, the entry (p, b) is removed, while (p, a) and (q,
        // b) are kept.
        _projects.update { currentProjects ->
            currentProjects.filterKeys { it.providerId != providerId || it.environmentId in environments }
        }
    }

    private fun createCachedEnvironmentDto(
        id: DevEnvironmentId,
        projectListDto: ProjectListDto,
        snapshot: RemoteDataSnapshot,
        projectIdFilter: (ProjectId) -> Boolean
    ): CachedEnvironmentDto {
        val providerId = id.providerId
        val environmentId = id.environmentId

        return CachedEnvironmentDto(
            providerId = providerId,
            environmentId = environmentId,
            projects = projectListDto.projects
                .filter { projectIdFilter(ProjectId(it.id)) }
                .map {
                    CachedEnvironmentDto.Project(
                        id = it.id,
                        name = it.name,
                        location = it.location,
                        paths = it.paths,
                        lightIcon = snapshot.get(it.lightIcon),
                        darkIcon = snapshot.get(it.darkIcon),
                        lastModified = it.lastModified,
                        launchMethods = it.launchMethods,
                        deleted = it.deleted,
                    )
                },
            launchMethods = projectListDto.launchMethods.map { launchMethod ->
                when (launchMethod) {
                    is ProjectListDto.InstalledToolLaunchMethod -> {
                        // Its icon is resolved from the same snapshot.
                        CachedEnvironmentDto.InstalledToolLaunchMethod(
                            launchMethod.launchMethodId,
                            launchMethod.channelId,
                            launchMethod.toolId,
                            launchMethod.name,
                            snapshot.get(launchMethod.icon),
                        )
                    }

                    is ProjectListDto.AvailableToolLaunchMethod -> {
                        // Carries no channel or icon, unlike the installed-tool variant.
                        CachedEnvironmentDto.AvailableToolLaunchMethod(
                            launchMethod.launchMethodId,
                            launchMethod.toolId,
                            launchMethod.name,
                        )
                    }
                }
            }
        )
    }

    override fun onProjectListUpdated(environmentId: DevEnvironmentId, projects: List<CachedProjectStub>) {
        // Overwrites the whole stub set for that environment, and stubs sharing a path collapse
        // into one id.
        projectStubIds.update { it + (environmentId to projects.mapTo(mutableSetOf()) { p -> ProjectId(p.path) }) }
    }
}
