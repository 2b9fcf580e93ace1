/*
 * Mirrors the daemon's workspaces, environments, providers and open methods into the local entity
 * database. syncWorkspacesWithDaemon starts a coroutine that runs syncDaemonClient for each
 * DaemonClientHolder. updateWorkspaces fetches everything from the daemon first, then applies
 * upserts and deletions in one change block. updateOpenMethods does the same for one workspace's
 * open methods and wires each method to a callback that asks the daemon over the websocket API to
 * open the workspace. The cleanup helpers delete local entities that the latest daemon data no
 * longer lists or references, so each sync replaces state rather than adding to it.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.environments.client.DaemonEnvironmentsApi
import com.jetbrains.app.daemon.endpoints.environments.shared.model.Environment
import com.jetbrains.app.daemon.endpoints.environments.shared.model.Provider
import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.DaemonWorkspacesWsApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.LocalRoot
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Root
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenWorkspaceMessage
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.platform.environments.EnvironmentEntity
import com.jetbrains.toolbox.platform.environments.EnvironmentId
import com.jetbrains.toolbox.platform.environments.ProviderEntity
import com.jetbrains.toolbox.platform.environments.ProviderId
import com.jetbrains.toolbox.platform.workspace.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.workspace.workers.entity.OpenMethodIconEntity
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

public fun syncWorkspacesWithDaemon(scope: CoroutineScope): Job =
  scope.launch {
    each(DaemonClientHolder).launchOnEach { syncDaemonClient() }
  }

private suspend fun updateWorkspaces(
  workspaceApi: DaemonWorkspacesApi,
  environmentsApi: DaemonEnvironmentsApi,
  workspaces: List<Workspace>,
) {
  // All daemon requests, including the per-workspace roots, finish before the change block starts,
  // so the block itself makes no network calls.
  val environments = environmentsApi.listEnvironments()
  val providers = environmentsApi.listProviders()
  val workspaceIds = workspaces.map { workspaceId(it.id) }.toSet()
  val workspaceRoots =
    buildMap {
      workspaces.forEach {
        // A null roots list stays null in the map and later becomes an empty set. Unknown roots
        // are dropped, so a workspace with only unknown roots also gets an empty set.
        val roots =
          workspaceApi
            .listWorkspaceRoots(it.id)
            ?.mapNotNull { root ->
              when (root) {
                Root.Unknown -> null
                is LocalRoot -> root.path
              }
            }?.toSet()
        put(it.id, roots)
      }
    }
  change {
    // Providers are upserted first because upsertEnvironment looks up each environment's provider
    // in this map. An environment whose provider is not listed maps to null.
    val providersById = providers.associate { it.id to upsertProvider(it) }
    val environmentsById = environments.associate { it.id to upsertEnvironment(it, providersById) }
    // Workspaces missing from the daemon's list are deleted before the remaining ones are
    // upserted.
    val deletedWorkspaces = WorkspaceEntity.all().filterNot { it.id in workspaceIds }
    deletedWorkspaces.forEach { it.delete() }
    workspaces.forEach { workspace ->
      val environment = environmentsById[workspace.environmentId] ?: return@forEach
      WorkspaceEntity.upsert(
        id = workspaceId(workspace.id),
        localRoots = workspaceRoots[workspace.id] ?: emptySet(),
        title = workspace.title,
        environment = environment,
        location = workspace.location,
        lastOpened = workspace.lastModified?.let { Instant.fromEpochMilliseconds(it) },
      )
    }
    cleanupProviders(providersById.keys.map { ProviderId(it) }.toSet())
    // Environments are kept by the daemon's full list, so an environment skipped for a missing
    // provider is not deleted if it already exists locally. An id that is not in UUID form makes
    // Uuid.parse throw inside the change block.
    cleanupEnvironments(environments.map { EnvironmentId(Uuid.parse(it.id)) }.toSet())
  }
}

private fun ChangeScope.upsertProvider(provider: Provider): ProviderEntity =
  ProviderEntity.upsert(id = ProviderId(provider.id), name = provider.name)

private fun ChangeScope.upsertEnvironment(
  environment: Environment,
  providersById: Map<String, ProviderEntity>,
): EnvironmentEntity? {
  // Returning null here is what causes workspaces in this environment to be skipped in
  // updateWorkspaces.
  val provider = providersById[environment.providerId] ?: return null
  return EnvironmentEntity.upsert(
    id = EnvironmentId(Uuid.parse(environment.id)),
    name = environment.name,
    provider = provider,
  )
}

private fun ChangeScope.cleanupProviders(retainedProviderIds: Set<ProviderId>) {
  ProviderEntity.all().filterNot { it.id in retainedProviderIds }.forEach { it.delete() }
}

private fun ChangeScope.cleanupEnvironments(retainedEnvironmentIds: Set<EnvironmentId>) {
  EnvironmentEntity.all().filterNot { it.id in retainedEnvironmentIds }.forEach { it.delete() }
}

private suspend fun updateOpenMethods(
  api: DaemonWorkspacesWsApi,
  workspace: WorkspaceEntity,
  methods: List<OpenMethod>,
) {
  change {
    // The list index becomes relativeOrder, which keeps the daemon's order: the first method gets
    // 0, the second gets 1.
    methods.forEachIndexed { index, method ->
      val openMethodId = openMethodId(method.id)
      val existing = OpenMethodEntity.upsert(
        id = openMethodId,
        name = method.title,
        icon = OpenMethodIconEntity.getIcon(openMethodId),
      ) { workspaceId -> openWorkspace(api, workspaceId, openMethodId) }
      WorkspaceOpenMethodEntity.upsert(
        workspace = workspace,
        openMethod = existing,
        relativeOrder = index,
      )
    }
    val existingIds = methods.map { openMethodId(it.id) }.toSet()
    // Link cleanup must run before cleanupOpenMethods, so that methods just unlinked from this
    // workspace count as unused and get deleted.
    cleanupWorkspaceOpenMethods(workspace, existingIds)
    cleanupOpenMethods()
  }
}

// Succeeds only if the first message the daemon sends back reports success.
private suspend fun openWorkspace(
  wsApi: DaemonWorkspacesWsApi,
  workspaceId: WorkspaceId,
  methodId: OpenMethodId,
): Boolean {
  // The result is read after open returns, so it holds only what the callback stored by then. If
  // no message arrives, firstOrNull gives null and the function returns false.
  var result: OpenWorkspaceMessage? = null
  wsApi.open(
    workspaceId = workspaceId.toString(),
    methodId = methodId.toString(),
  ) { incoming ->
    result = incoming.consumeAsFlow().firstOrNull()
  }
  return result is OpenWorkspaceMessage.OpenWorkspaceSuccess
}

private fun ChangeScope.cleanupWorkspaceOpenMethods(
  workspace: WorkspaceEntity,
  existingIds: Set<OpenMethodId>,
) {
  WorkspaceOpenMethodEntity
    .findByWorkspaceId(workspace.id)
    .filterNot { it.openMethodId in existingIds }
    .forEach { it.delete() }
}

// Removes open methods no longer referenced by any workspace.
private fun ChangeScope.cleanupOpenMethods() {
  val usedIds = WorkspaceOpenMethodEntity.all().map { it.openMethodId }.toSet()
  OpenMethodEntity.all().filterNot { it.id in usedIds }.forEach { it.delete() }
}

/**
 * Uuid.parse throws on a malformed string, so a bad daemon id fails the calling sync.
 */
private fun workspaceId(id: String): WorkspaceId = WorkspaceId(Uuid.parse(id))

private fun openMethodId(id: String): OpenMethodId = OpenMethodId(Uuid.parse(id))
