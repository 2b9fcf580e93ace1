/*
 * Mirrors the daemon's workspaces and each workspace's open methods into the local entity
 * database, and keeps them current as the daemon pushes updates. For each daemon client holder it
 * starts three concurrent tasks: a root sync, one open-method subscription per workspace entity,
 * and a debounced subscription to the workspace list. Each batch of updates is written inside one
 * `change` transaction. Each open method carries a callback that asks the daemon to open a
 * workspace and reports whether it succeeded.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.daemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.DaemonWorkspacesWsApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.daemonWorkspacesWsApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.LocalRoot
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Root
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenWorkspaceMessage
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import com.jetbrains.app.workspaces.open.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.workspace.workers.entity.DaemonOpenMethodEntity
import com.jetbrains.toolbox.workspace.workers.entity.DaemonWorkspaceEntity
import com.jetbrains.toolbox.workspace.workers.entity.OpenMethodIconEntity

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach

import java.nio.file.Paths

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

fun CoroutineScope.syncWorkspacesWithDaemon(): Job = launch {
  // The block runs once for each DaemonClientHolder entity, so every daemon client gets its own
  // APIs and subscriptions.
  launchOnEach(each(DaemonClientHolder)) { holder ->

    val workspacesApi = holder.daemonClient.daemonWorkspacesApi()
    val wsApi = holder.daemonClient.daemonWorkspacesWsApi()

    launch {
      syncWorkspaceRoots(workspacesApi)
    }

    launch {
      // A separate subscription opens for every workspace entity, including those that later
      // updates add through updateWorkspaces.
      launchOnEach(each(DaemonWorkspaceEntity)) { entity ->
        wsApi.openMethods(entity.id.toString()) { channel ->
          channel.consumeAsFlow().collectLatest { methods ->
            updateOpenMethods(wsApi, entity, methods)
          }
        }
      }
    }

    // Updates that arrive within 100 ms of each other collapse to the last one. collectLatest
    // cancels an unfinished update when a newer list arrives, so an older list does not overwrite
    // a newer one.
    wsApi.workspaces { incoming ->
      incoming.consumeAsFlow()
        .debounce(100.milliseconds)
        .collectLatest { workspaces ->
          updateWorkspaces(workspacesApi, workspaces)
        }
    }
  }
}

private suspend fun updateWorkspaces(
  workspacesApi: DaemonWorkspacesApi,
  workspaces: List<Workspace>,
) {

  // Uuid.parse throws on a malformed id, and that aborts the whole update.
  val workspaceIds = workspaces.map { it.id.workspaceId() }.toSet()

  // All roots are fetched before entering `change`.
  val workspaceRoots = workspaces.associate { workspace ->
    workspace.id to workspacesApi
      .listWorkspaceRoots(workspace.id)
      ?.mapNotNull { root ->
        when (root) {
          is LocalRoot -> Paths.get(root.path)
          // Unknown roots are dropped. A workspace whose root list is null gets an empty path set.
          Root.Unknown -> null
        }
      }
      ?.toSet()
  }

  change {
    // The daemon's list is authoritative here. Any entity missing from it is deleted, so an empty
    // list removes every workspace.
    DaemonWorkspaceEntity.all().filter { it.id !in workspaceIds }.forEach { delete(it) }
    for (workspace in workspaces) {
      DaemonWorkspaceEntity.upsert(
        id = workspace.id.workspaceId(),
        paths = workspaceRoots[workspace.id] ?: emptySet(),
        title = workspace.title,
        location = workspace.location,
        lastModified = workspace.lastModified?.let { Instant.fromEpochMilliseconds(it) }
      )
    }
  }
}

/** @return `true` if workspace was opened successfully, `false` if something went wrong. */
private suspend fun openWorkspace(
  wsApi: DaemonWorkspacesWsApi,
  workspaceId: WorkspaceId,
  methodId: OpenMethodId,
): Boolean {
  // The result is captured inside the callback. If the channel closes without any message, it
  // stays null and the function returns false.
  var result: OpenWorkspaceMessage? = null
  wsApi.open(workspaceId.toString(), methodId.toString()) { channel ->
    result = channel.consumeAsFlow().firstOrNull()
  }
  return result is OpenWorkspaceMessage.OpenWorkspaceSuccess
}

private suspend fun updateOpenMethods(
  wsApi: DaemonWorkspacesWsApi,
  workspaceEntity: DaemonWorkspaceEntity,
  methods: List<OpenMethod>,
) {
  change {
    // The list index is stored as the method's position, so the entity order follows the daemon's
    // order.
    methods.forEachIndexed { index, method ->
      val methodId = method.id.openMethodId()
      // The stored callback calls openWorkspace with its argument's id and this method's id.
      val methodEntity =
        DaemonOpenMethodEntity.upsert(methodId, method.title, OpenMethodIconEntity.getIcon(methodId)) {
          openWorkspace(wsApi, workspaceId = it.id, methodId)
        }
      WorkspaceOpenMethodEntity.upsert(workspaceEntity, methodEntity, index)
    }
    // Cleanup runs after the upserts in the same transaction. It deletes every open method that no
    // workspace links to anymore.
    cleanupOpenMethods(this)
  }
}

private fun cleanupOpenMethods(scope: ChangeScope) {
  val activeOpenMethods = WorkspaceOpenMethodEntity.all().map { it.openMethodId }.toSet()
  OpenMethodEntity.all().filter { it.id !in activeOpenMethods }.forEach { scope.delete(it) }
}

/**
 * Uuid.parse throws IllegalArgumentException on a string that is not a valid UUID.
 */
private fun String.workspaceId() = WorkspaceId(Uuid.parse(this))

private fun String.openMethodId() = OpenMethodId(Uuid.parse(this))
