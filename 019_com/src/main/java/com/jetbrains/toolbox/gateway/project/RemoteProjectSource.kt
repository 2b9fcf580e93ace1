/*
 * Keeps a per-environment map of remote projects that starts from RemoteProjectCache, stays in
 * sync with live providers, and is saved back on every change. Providers come from the manager,
 * and each provider gets one job that watches its environments. Each environment gets a coroutine
 * that reads the agent's project list and writes a CachedEnvironmentDto into _projects. For
 * manually updated environments, the project IDs passed to onProjectListUpdated narrow that list.
 * Entries are removed when their provider or environment is no longer listed.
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
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class RemoteProjectSource(
    private val providerManager: DevEnvironmentManager,
    private val remoteProjectCacheStorage: RemoteProjectCache,
    coroutineScope: CoroutineScope
) : RemoteProjectListUpdateListener {

    /**
     * IDs of the project stubs reported for each environment via [onProjectListUpdated].
     */
    private val projectStubIds: MutableStateFlow<Map<DevEnvironmentId, Set<ProjectId>>> = MutableStateFlow(mapOf())

    /**
     * Starts from the stored cache, so callers see the last saved projects before any collection
     * finishes; each update replaces an environment's entry as a whole.
     */
    internal val _projects = MutableStateFlow(remoteProjectCacheStorage.load())
    private val projects = _projects.asStateFlow()

    fun getProjects(): StateFlow<Map<DevEnvironmentId, CachedEnvironmentDto>> = projects

    internal val projectCollectionDelay = 5.seconds

    /**
     * The environment collection job currently running for each provider.
     */
    private val environmentJobs = ConcurrentHashMap<DevEnvironmentProviderId, Job>()

    init {
        coroutineScope.launch {
            // collectLatest cancels only this block on a new provider list, while the per-provider
            // jobs run in each provider's own scope, so they are replaced through
            // collectEnvironments rather than by this cancellation.
            providerManager.providers.collectLatest { providers ->
                retainProviders(providers.mapTo(mutableSetOf()) { it.id })
                providers.forEach { collectEnvironments(it) }
            }
        }

        // collectLatest cancels a save still running when a newer map arrives, so the most recent
        // map is the one written; intermediate maps may be skipped.
        coroutineScope.launch {
            projects.collectLatest {
                remoteProjectCacheStorage.save(it)
            }
        }
    }

    internal fun collectEnvironments(provider: DevEnvironmentProvider) {
        // Cancelling the previous job first keeps at most one environment collection per provider,
        // even if this is called again for the same provider.
        environmentJobs.remove(provider.id)?.cancel()
        environmentJobs[provider.id] = provider.coroutineScope.launch {
            provider.environments.collectLatest { environments ->
                retainProjects(provider.id, environments.mapTo(mutableSetOf()) { it.id.environmentId })
                // Waits for every per-environment child, so a new environment list from
                // collectLatest cancels all of them together before restarting.
                coroutineScope {
                    environments.forEach { environment ->
                        launch { collectProjects(environment) }
                    }
                }
            }
        }
    }

    internal suspend fun collectProjects(environment: DevEnvironment) {
        // A null value means no filtering; for a manual environment it is also null until
        // onProjectListUpdated has reported that environment.
        val projectStubIds: Flow<Set<ProjectId>?> = when {
            environment.isUpdatedManually() -> {
                Logger.debug("${environment.id} projects are updated manually; projects detected by the Agent will be filtered.")
                this.projectStubIds.map { it[environment.id] }
            }
            else -> SingleStateFlow(null)
        }
        // A null interface is skipped, and a new value restarts the refresh and collection for the
        // replacement.
        environment.rawInterfaces.collectLatest { ri ->
            if (ri == null) return@collectLatest

            // for the first time, we should request project list update explicitly:
            ri.projectManipulationService.refreshProjects()

            val remoteDataManager = ri.remoteDataManager
            val projectsFlow = ri.projectManipulationService.getProjects()

            coroutineScope {
                // combine emits only once both flows have a value, and a change in either rebuilds
                // the entry; a null project list leaves the previous entry in place.
                combine(projectsFlow, projectStubIds) { projectList, stubIds ->
                    projectList to stubIds
                }.collectLatest { (projectList, stubIds) ->
                    if (projectList == null) return@collectLatest
                    // For example, with stubIds {a} and agent projects a and b, only a is cached;
                    // with null stubIds both are.
                    val dto = createCachedEnvironmentDto(
                        environment.id, projectList, remoteDataManager.snapshot
                    ) { stubIds == null || it in stubIds }
                    _projects.update { it + (environment.id to dto) }
                }
            }
        }
    }

    /**
     * Removes projects of environments whose provider is not in [providers].
     */
    internal fun retainProviders(providers: Set<DevEnvironmentProviderId>) {
        // For example, with providers {p1}, every entry whose providerId is p2 is dropped,
        // whatever its environment.
        _projects.update { projects ->
            projects.filterKeys { environmentId ->
                environmentId.providerId in providers
            }
        }
    }

    private fun retainProjects(providerId: DevEnvironmentProviderId, environments: Set<String>) {
        _projects.update { projects ->
            projects.filterKeys {
                val providerIdMismatch = (it.providerId != providerId)
                val environmentIdMismatch = (it.environmentId !in environments)

                // Keeps entries of other providers and of this provider's listed environments: for
                // provider p and environments {e1}, (p,e1) and (q,e2) stay while (p,e2) is
                // dropped.
                providerIdMismatch || !environmentIdMismatch
            }
        }
    }

    /**
     * Icon references are resolved through the snapshot, and projects rejected by projectIdFilter
     * are left out; the web API description is always null here.
     */
    private fun createCachedEnvironmentDto(
        id: DevEnvironmentId,
        projectListDto: ProjectListDto,
        map: RemoteDataSnapshot,
        projectIdFilter: (ProjectId) -> Boolean
    ) = CachedEnvironmentDto(
        providerId = id.providerId,
        environmentId = id.environmentId,

        projects = projectListDto.projects.mapNotNull { project ->
            if (!projectIdFilter(ProjectId(project.id))) return@mapNotNull null

            CachedEnvironmentDto.Project(
                id = project.id,
                name = project.name,
                location = project.location,
                paths = project.paths,
                lightIcon = map.get(project.lightIcon),
                darkIcon = map.get(project.darkIcon),
                lastModified = project.lastModified,
                launchMethods = project.launchMethods,
                isDeleted = project.deleted,
                webApiDescription = null
            )
        },

        launchMethods = projectListDto.launchMethods.map { method ->
            when (method) {
                is ProjectListDto.InstalledToolLaunchMethod -> {
                    CachedEnvironmentDto.InstalledToolLaunchMethod(
                        launchMethodId = method.launchMethodId,
                        channelId = method.channelId,
                        productCode = method.toolId,
                        name = method.name,
                        icon = map.get(method.icon),
                        webApiDescription = null
                    )
                }

                is ProjectListDto.AvailableToolLaunchMethod -> {
                    // Available launch methods carry no channel or icon, unlike installed ones.
                    CachedEnvironmentDto.AvailableToolLaunchMethod(
                        launchMethodId = method.launchMethodId,
                        productCode = method.toolId,
                        name = method.name
                    )
                }
            }
        }
    )

    /**
     * Replaces the whole ID set for the environment, with IDs made from the stub paths;
     * collectProjects picks up the new set and filters again for manually updated environments.
     */
    override fun onProjectListUpdated(
        environmentId: DevEnvironmentId, projects: List<CachedProjectStub>
    ) {
        projectStubIds.update { map ->
            map + (environmentId to projects.mapTo(mutableSetOf()) { project ->
                ProjectId(project.path)
            })
        }
    }
}
