package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import com.jetbrains.toolbox.platform.workspace.requests.SetWorkspaceFavoriteRequest
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Pushes the favorites of projects with a pending favorite import to the matching daemon workspaces.
 * A project is marked as imported once a workspace whose roots match its path is reported as favorite;
 * the favorite request is sent at most once per workspace while the import is pending.
 */
internal fun CoroutineScope.importFavoritesToDaemon(
  settingsManager: SettingsManager,
): Job {
  return launch {
    val daemonWorkspaces = query {
      WorkspaceEntity.all().mapTo(mutableSetOf()) { workspace ->
        WorkspaceFavorite(workspace.id, workspace.roots, workspace.favorite)
      }
    }.asValuesFlow()
    val pendingProjects = settingsManager.settings
      .map { it.projectsWithPendingFavoriteImport }
      .distinctUntilChanged()
    // Remembers workspaces already sent a favorite request, so repeated emissions don't resend it.
    val requestedImports = mutableSetOf<WorkspaceId>()

    // Either flow changing re-runs matching, so a workspace reported later still gets imported.
    combine(daemonWorkspaces, pendingProjects) { workspaces, pending -> workspaces to pending }
      .collect { (workspaces, pending) ->
        if (pending.isEmpty()) {
          requestedImports.clear()
          return@collect
        }
        // Stop waiting for workspaces the daemon no longer reports.
        requestedImports.retainAll(workspaces.mapTo(mutableSetOf(), WorkspaceFavorite::id))
        // Keys are normalized paths, so spellings such as "a/./b" and "a/b" match the same
        // project. Values keep the original string because settings are updated by that key.
        // Strings that fail to parse never match.
        val pendingByPath = pending.mapNotNull { path ->
          path.asPathOrNull()?.let { normalizedPath -> normalizedPath to path }
        }.toMap()

        for (workspace in workspaces) {
          importFavorite(settingsManager, workspace, pendingByPath, requestedImports)
        }
      }
  }
}

private suspend fun importFavorite(
  settingsManager: SettingsManager,
  workspace: WorkspaceFavorite,
  pendingByPath: Map<Path, String>,
  requestedImports: MutableSet<WorkspaceId>,
) {
  val matchingKeys = workspace.roots.mapNotNull { sectionPath ->
    sectionPath.asPathOrNull()?.let { normalizedPath -> pendingByPath[normalizedPath] }
  }.distinct()
  if (matchingKeys.isEmpty()) {
    return // no pending import matches this workspace
  }

  if (workspace.favorite) {
    Logger.debug { "Imported favorite of ${matchingKeys.joinToString()} into workspace ${workspace.id.value}" }
    requestedImports.remove(workspace.id)
    settingsManager.updateSettings { settings ->
      matchingKeys.fold(settings) { result, key -> result.markProjectFavoriteImported(key) }
    }
  }
  else if (requestedImports.add(workspace.id)) {
    Logger.debug { "Importing favorite of ${matchingKeys.joinToString()} into workspace ${workspace.id.value}" }
    change { SetWorkspaceFavoriteRequest.new(this, workspace.id, true) }
  }
}

private fun String.asPathOrNull(): Path? = try {
  Path.of(this).normalize()
}
catch (e: InvalidPathException) {
  null
}
