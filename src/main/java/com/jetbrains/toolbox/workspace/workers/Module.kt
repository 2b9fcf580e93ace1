/*
 * Koin module that exposes three rhizomedb entity types as EntityType singletons and defines a
 * worker that wires workspace jobs to injected services.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.workspace.workers.entity.DaemonOpenMethodEntity
import com.jetbrains.toolbox.workspace.workers.entity.DaemonWorkspaceEntity
import com.jetbrains.toolbox.workspace.workers.entity.OpenMethodIconEntity

import kotlinx.coroutines.CoroutineScope

import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val workspaceWorkersModule = module() {
  // Each entity type is registered under a qualifier derived from its companion class
  single<EntityType<*>>(TypeQualifier(DaemonWorkspaceEntity.Companion::class)) {
    // The companion object itself is returned, so every lookup under this qualifier yields the
    // same entity type instance.
    DaemonWorkspaceEntity
  }

  single<EntityType<*>>(TypeQualifier(DaemonOpenMethodEntity.Companion::class)) {
    DaemonOpenMethodEntity
  }

  single<EntityType<*>>(TypeQualifier(OpenMethodIconEntity.Companion::class)) {
    OpenMethodIconEntity
  }

  worker("workspaceWorkers") {
    // The injected CoroutineScope becomes the receiver, so the four extension calls below run
    // against that scope, in this order.
    with(get<CoroutineScope>()) {
      // getAll collects every registered ProjectDetector, so a detector added in another module is
      // picked up without changing this call.
      sendDetectedProjectsToDaemon(getAll<ProjectDetector>(), get<AvailableToolsFacade>())
      syncWorkspacesWithDaemon()
      createOpenMethods(get<ToolManager>())
      createOpenActions()
    }
  }
}
