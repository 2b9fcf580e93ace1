/*
 * Mirrors workspaces, environments, providers and open methods from the daemon into the client's
 * shared database. The launched job starts concurrent sync coroutines and then subscribes to the
 * daemon's workspace stream. For each list received, updateWorkspaces fetches daemon data and
 * icons first, then rewrites entities in one change block: providers, then environments that
 * reference them, then workspaces that reference environments, and finally it deletes leftovers.
 * updateOpenMethods follows the same fetch-then-change pattern per workspace, and each stored open
 * method calls back to the daemon through openWorkspace.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.environments.client.DaemonEnvironmentsApi
import com.jetbrains.app.daemon.endpoints.environments.client.daemonEnvironmentsApi
import com.jetbrains.app.daemon.endpoints.environments.shared.model.Environment
import com.jetbrains.app.daemon.endpoints.environments.shared.model.Provider
import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.daemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.DaemonWorkspacesWsApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.daemonWorkspacesWsApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.LocalRoot
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Root
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenWorkspaceMessage
import com.jetbrains.daemon.client.DaemonClient
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.platform.environments.EnvironmentEntity
import com.jetbrains.toolbox.platform.environments.EnvironmentId
import com.jetbrains.toolbox.platform.environments.ProviderEntity
import com.jetbrains.toolbox.platform.environments.ProviderId
import com.jetbrains.toolbox.platform.workspace.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.checkExists
import fleet.kernel.change
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.consumeAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull

/**
 * Syncs the workspaces from the daemon DB to the client shared DB.
 * The sync procedure listens for workspace changes from the daemon and pushes them to the client.
 */
fun syncWorkspacesWithDaemon(daemonClient: DaemonClient, clientScope: CoroutineScope, iconService: IconService): Job = clientScope.launch {
  // These API clients are built once per launched job and shared by every child coroutine and the
  // subscription below.
  val workspaceApi = daemonWorkspacesApi(daemonClient)
  val workspacesWsApi = daemonWorkspacesWsApi(daemonClient)
  val environmentsApi = daemonEnvironmentsApi(daemonClient)

  // sync all workspace data
  launch {
    syncWorkspaceRoots(workspaceApi)
  }
  launch {
    syncWorkspaceDetails(workspaceApi)
  }
  launch {
    syncWorkspaceOpenMethods(workspaceApi)
  }

  // sync the open methods associated to workspaces
  val openMethodsByWorkspaceId = MutableStateFlow<Map<WorkspaceId, List<OpenMethod>>>(emptyMap())
  // The flow starts as an empty map and is handed to both this coroutine and the icon sync, so the
  // two share one per-workspace map of open methods.
  launch {
    syncOpenMethodsOfWorkspaces(workspacesWsApi, openMethodsByWorkspaceId)
  }
  launch {
    syncWorkspaceIcons(openMethodsByWorkspaceId, workspacesWsApi, iconService)
  }

  // listen to workspace changes and push them to the client
  workspacesWsApi.workspaces {
    // Each list the daemon pushes triggers a full sync of that list. The child coroutines launched
    // above keep running concurrently with this subscription.
    updateWorkspaces(environmentsApi, workspaceApi, iconService, it)
  }
}

@OptIn(ExperimentalUuidApi::class)
private suspend fun updateWorkspaces(
  environmentsApi: DaemonEnvironmentsApi,
  workspaceApi: DaemonWorkspacesApi,
  iconService: IconService,
  workspaces: List<Workspace>,
) {
  // build sync data
  val environments = environmentsApi.listEnvironments()
  // Environments and providers are fetched here, outside the change block, so no daemon call runs
  // inside the transaction.
  val providers = environmentsApi.listProviders()
  // Uuid.parse throws on a daemon id that is not a valid UUID, which aborts this whole update.
  val workspaceIds = workspaces.map { workspaceId(it.id) }.toSet()
  // A null value records that listWorkspaceRoots returned null; the upsert below turns it into an
  // empty set.
  val workspacesRootsByWorkspaceId: MutableMap<String, Set<String>?> = mutableMapOf()
  workspaces.forEach {
    // Roots are fetched one workspace at a time. Unknown roots are dropped, so a workspace whose
    // roots are all Unknown ends up with an empty set.
    workspacesRootsByWorkspaceId[it.id] =
      workspaceApi.listWorkspaceRoots(workspaceId = it.id)?.mapNotNull { root ->
        when (root) {
          is LocalRoot -> root.path
          // ignore unknown roots
          Root.Unknown -> null
        }
      }?.toSet()
  }

  // prepare the extra data
  val workspacesIconsByWorkspaceId = coroutineScope {
    // Icons load in parallel. coroutineScope waits for all of them, and a failing loader cancels
    // the rest and propagates. The resulting map is keyed by the daemon's string id, matching the
    // lookup in the upsert.
    workspaces.map {
      async {
        workspaceIconLoader(iconService, it)
      }
    }.awaitAll().toMap()
  }

  // sync workspaces with client
  change {
    // Providers must be upserted first, because upsertEnvironment resolves each provider entity
    // from this map.
    val providersById = providers.associate { it.id to upsertProvider(this, it) }
    // An environment whose providerId is missing from providersById maps to null.
    val environmentsById = environments.associate { it.id to upsertEnvironment(this, it, providersById) }

    // delete all workspaces that don't exist anymore
    WorkspaceEntity.all().filter { it.id !in workspaceIds }.forEach { it.delete() }
    // A workspace with no environment entry, or with a null one, is skipped. Its id is still in
    // workspaceIds, so any existing entity is kept unchanged rather than deleted.
    workspaces.forEach {
      environmentsById[it.environmentId]?.let { environmentEntity ->
        val id = workspaceId(it.id)
        // lastModified arrives as epoch milliseconds; for example, 0 becomes 1970-01-01T00:00:00Z.
        WorkspaceEntity.upsert(
          workspaceId = id,
          roots = workspacesRootsByWorkspaceId[it.id] ?: emptySet(),
          title = it.title,
          environmentEntity = environmentEntity,
          location = it.location,
          lastModified = it.lastModified?.let(Instant::fromEpochMilliseconds),
          icon = workspacesIconsByWorkspaceId[it.id],
          favorite = it.favorite,
        )
      }
    }
    // cleanups
    // delete all providers that didn't get upserted during the sync
    cleanupProviders(this, providersById.keys.map(::ProviderId).toSet())
    // cleanup of environments that don't exist anymore
    cleanupEnvironments(this, environments.map { e -> EnvironmentId(Uuid.parse(e.id)) }.toSet())
  }
}

/**
 * Upserting is keyed by ProviderId, so repeated syncs update the same provider entity.
 */
@OptIn(ExperimentalUuidApi::class)
private fun upsertProvider(changeScope: ChangeScope, provider: Provider): ProviderEntity = with(changeScope) { ProviderEntity.upsert(
  id = ProviderId(provider.id),
  name = provider.name,
) }

/**
 * Returns null when the environment's provider was not in the current provider list, and nothing
 * is written in that case.
 */
@OptIn(ExperimentalUuidApi::class)
private fun upsertEnvironment(
  changeScope: ChangeScope,
  environment: Environment,
  providersById: Map<String, ProviderEntity>,
): EnvironmentEntity? = providersById[environment.providerId]?.let { providerEntity ->
  with(changeScope) { EnvironmentEntity.upsert(
    id = EnvironmentId(Uuid.parse(environment.id)),
    name = environment.name,
    providerEntity = providerEntity,
  ) }
}

/**
 * Deletes every provider entity whose id was not in the latest daemon provider list, inside the
 * caller's change scope.
 */
private fun cleanupProviders(changeScope: ChangeScope, retainedProviderIds: Set<ProviderId>) {
  ProviderEntity.all().filter { it.id !in retainedProviderIds }.forEach {
    changeScope.delete(it)
  }
}

/**
 * The retained set holds every daemon environment, including ones skipped for lacking a provider.
 */
private fun cleanupEnvironments(changeScope: ChangeScope, retainedEnvironmentIds: Set<EnvironmentId>) {
  EnvironmentEntity.all().filter { it.id !in retainedEnvironmentIds }.forEach {
    changeScope.delete(it)
  }
}

/**
 * Icons are loaded concurrently before the change block, so that no loading happens inside it.
 */
@OptIn(ExperimentalUuidApi::class)
private suspend fun updateOpenMethods(api: DaemonWorkspacesWsApi, iconService: IconService, workspace: WorkspaceEntity, methods: List<OpenMethod>) {
  val openMethodsIcons = coroutineScope {
    methods.map {
      async {
        openMethodIconLoader(it, iconService)
      }
    }.awaitAll().toMap()
  }

  change {
    // The list index is stored as the position, so the method order follows the daemon's list.
    methods.forEachIndexed { index, openMethod ->
      val methodId = openMethodId(openMethod.id)
      WorkspaceOpenMethodEntity.upsert(
        workspace = workspace,
        openMethod = OpenMethodEntity.upsert(
          id = methodId,
          title = openMethod.title,
          icon = openMethodsIcons[openMethod.id],
          open = { workspaceId ->
            openWorkspace(api, workspaceId, methodId)
          }),
        position = index
      )
    }
    // cleanups
    cleanupWorkspaceOpenMethods(this, workspace, methods.map { m -> openMethodId(m.id) }.toSet() )
    // This must run after the per-workspace cleanup, so that methods just unlinked from this
    // workspace are removed when no other workspace still uses them.
    cleanupOpenMethods(this)
  }
}

/**
 * Returns true only when the first message from the daemon is OpenWorkspaceSuccess.
 */
private suspend fun openWorkspace(wsApi: DaemonWorkspacesWsApi, workspaceId: WorkspaceId, methodId: OpenMethodId): Boolean {
  var openResult: OpenWorkspaceMessage? = null
  // Only the first message on the channel is read. An empty channel leaves openResult null, which
  // counts as failure.
  wsApi.open(workspaceId.toString(), methodId.toString()) { channel ->
    openResult = channel.consumeAsFlow().firstOrNull()
  }
  if (openResult is OpenWorkspaceMessage.OpenWorkspaceSuccess) {
    return true
  }

  // check whether the workspace still exists
  WorkspaceEntity.findById(workspaceId)?.let { entity ->
    entity.checkExists()
  }

  // Reached on any non-success result, after checkExists has run on the entity if it is still
  // stored.
  return false
}

/**
 * Only links belonging to this workspace are examined. Links to methods missing from the daemon's
 * latest list are deleted.
 */
private fun cleanupWorkspaceOpenMethods(changeScope: ChangeScope, workspace: WorkspaceEntity, retainedOpenMethodIds: Set<OpenMethodId>) {
  WorkspaceOpenMethodEntity.findByWorkspaceId(workspace.id).filter {
    it.openMethodId !in retainedOpenMethodIds
  }.forEach {
    changeScope.delete(it)
  }
}

/**
 * The referenced ids are collected first, and any OpenMethodEntity outside that set is deleted.
 */
private fun cleanupOpenMethods(changeScope: ChangeScope) {
  val openMethodsOfWorkspaces = WorkspaceOpenMethodEntity.all().map { it.openMethodId }.toSet()
  OpenMethodEntity.all()
    .filter { it.id !in openMethodsOfWorkspaces }.forEach {
      changeScope.delete(it)
    }
}

/**
 * Uuid.parse throws IllegalArgumentException on malformed input.
 */
@OptIn(ExperimentalUuidApi::class)
fun workspaceId(id: String): WorkspaceId = WorkspaceId(Uuid.parse(id))
@OptIn(ExperimentalUuidApi::class)
private fun openMethodId(id: String): OpenMethodId = OpenMethodId(Uuid.parse(id))
