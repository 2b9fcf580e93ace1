/*
 * Registers the Koin bindings for workspace workers: a workspace icon cache path, one shared
 * open-method registry, two entity types and a worker. Each time the daemon is connected, the
 * worker builds an IconService and starts its daemon-facing jobs in a scope tied to that
 * connection. Three other jobs run in the worker's own scope and do not depend on a connection.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.daemon.client.DaemonClient
import com.jetbrains.daemon.client.DaemonConnectionState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.platform.image.internal.ImageManager
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.workspace.koin.entity
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import org.koin.dsl.module

val workspaceWorkersModule = module {
  single<Path>(named("workspace-icons-cache")) {
    // The icon cache is a "workspace-icons" subfolder of the directory bound as "cache-dir-nio".
    get<Path>(named("cache-dir-nio")).resolve("workspace-icons")
  }
  // Declared as single, so every reconnect gets the same registry instance, not a fresh one.
  single { LocalOpenMethodRegistry() }

  entity(RemovedProjectEntity.Companion)
  entity(ProjectWorkspaceLinkEntity.Companion)

  worker("workspaceWorkers") {
    // Resolved once per worker, outside the per-connection block, and shared by the
    // detected-projects job and removeStaleProjectEntities.
    val projectManager = koinScope.get<ProjectManager>(named("local"))

    launchOnEachConnectedDaemon { daemonClient, connectionScope ->
      val imageManager = koinScope.get<ImageManager>()
      // A new IconService is built for each connection, while the cache directory stays the same.
      val iconService = IconService(
        imageManager = imageManager,
        iconsCacheDir = koinScope.get(named("workspace-icons-cache"))
      )
      val openMethodRegistry = koinScope.get<LocalOpenMethodRegistry>()

      syncWorkspacesWithDaemon(daemonClient, connectionScope, iconService)
      createOpenMethods(daemonClient, connectionScope, iconService, openMethodRegistry, koinScope.get<ToolManager>())
      sendDetectedProjectsToDaemon(
        daemonClient = daemonClient,
        scope = connectionScope,
        iconService = iconService,
        openMethodRegistry = openMethodRegistry,
        projectManager = projectManager,
        availableToolsFacade = koinScope.get<AvailableToolsFacade>()
      )
      trackRemovedWorkspaces(connectionScope)
      importFavoritesToDaemon(koinScope.get<SettingsManager>(), connectionScope)
    }
    // These take the worker scope, not connectionScope, so they are not cancelled or restarted on
    // reconnect.
    createOpenMethodActions(this)
    removeStaleProjectEntities(projectManager, this)
    checkWorkspaceRootsExistence(this)
  }
}

/**
 * Repeatable wrapper over [launchOnEach] that restarts the block on every (re)connect to the daemon.
 * Each invocation receives its own coroutine scope which is cancelled when the daemon connects again
 * (or the daemon client holder goes away) — use it for all jobs that interact with the daemon, so they
 * don't leak into the next connection.
 */
private fun CoroutineScope.launchOnEachConnectedDaemon(
  block: (DaemonClient, CoroutineScope) -> Unit,
): Job = launch {
  // collectLatest cancels the running block when a newer Connected state arrives.
  each(DaemonClientHolder).launchOnEach { holder ->
    holder.daemonClient.connectionState
      .filterIsInstance<DaemonConnectionState.Connected>()
      .collectLatest {
        // block is not suspending and returns at once; coroutineScope keeps waiting for the jobs
        // it launched, so cancelling it also cancels them.
        coroutineScope {
          block(holder.daemonClient, this)
        }
      }
  }
}
