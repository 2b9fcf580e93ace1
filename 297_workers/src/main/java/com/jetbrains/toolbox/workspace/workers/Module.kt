/*
 * Defines a Koin module that is not created at start. It registers the icon entity type and a
 * worker that starts the workspace background jobs on one shared coroutine scope.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.workspace.workers.entity.OpenMethodIconEntity
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val workspaceWorkersModule = module(createdAtStart = false) {
  // Entity type registered as a singleton qualified by its own companion type
  single<EntityType<*>>(TypeQualifier(OpenMethodIconEntity.Companion::class)) { OpenMethodIconEntity }

  worker("workspaceWorkers") {
    val cs = koinScope.get<CoroutineScope>()
    val detectors = koinScope.getAll<ProjectDetector>()
    val toolsFacade = koinScope.get<AvailableToolsFacade>()

    // All registered project detectors are passed at once. Detected projects are sent first, then
    // sync, open-method creation and open-action creation run in this order on the same scope.
    cs.sendDetectedProjectsToDaemon(detectors, toolsFacade)

    syncWorkspacesWithDaemon(cs)
    cs.createOpenMethods(koinScope.get<ToolManager>())
    cs.createOpenActions()
  }
}
