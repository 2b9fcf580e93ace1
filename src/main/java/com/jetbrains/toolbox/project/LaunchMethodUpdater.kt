/*
 * Adds launch methods to each project model that flows through, using the latest external state
 * supplied by a subclass. `combine` pairs every new model or state with the latest value of the
 * other. `update` then asks `getLaunchMethods` about each project and its sources. It adds the
 * results to the model's global method set and merges them into that project's map of method id to
 * priority.
 */
package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import org.tinylog.kotlin.Logger

abstract class LaunchMethodUpdater<ExternalState> : ProjectModelUpdater {
  /**
   * Each emission here re-runs the update against the latest model.
   */
  protected abstract val externalStateFlow: Flow<ExternalState>

  /**
   * Emits once both the input model and the external state have a value.
   */
  final override fun updateProjectModel(input: Flow<ProjectManager.Model>): Flow<ProjectManager.Model> {
    return combine(input, externalStateFlow) { model, externalState ->
      try {
        update(model, externalState)
      }
      catch (e: Exception) {
        // The failure is logged and the model passes through unchanged.
        Logger.error(e, "Couldn't update project model")
        model
      }
    }
  }

  protected abstract suspend fun getLaunchMethods(project: Project, sources: Collection<ProjectSource>, externalState: ExternalState): List<LaunchMethodWithPriority>

  private suspend fun update(model: ProjectManager.Model, externalState: ExternalState): ProjectManager.Model {
    val updatedLaunchMethods = model.launchMethods.toMutableSet()
    // Both collections are copied, so the incoming model is left unmodified.
    val updatedLaunchMethodsForProjects = model.launchMethodsForProjects.toMutableMap()

    for (project in model.projects) {
      val projectId = project.id
      // A project without recorded sources is queried with an empty set.
      val sources = model.sources[projectId] ?: emptySet()
      val launchMethods = getLaunchMethods(project, sources, externalState)
      // An empty result leaves the project's map entry absent or unchanged.
      if (launchMethods.isNotEmpty()) {
        updatedLaunchMethods += launchMethods.map { it.method }
        // Merges into the project's existing map: entries from earlier updates stay, and for a
        // repeated method id the higher priority is kept.
        updatedLaunchMethodsForProjects.compute(projectId) { _, previous ->
          val res = previous?.toMutableMap() ?: mutableMapOf()

          for ((method, priority) in launchMethods) {
            val id = method.id
            res.compute(id) { _, previous ->
              priority.maxOf(previous)
            }
          }

          res
        }
      }
    }

    return model.copy(launchMethods = updatedLaunchMethods,
                                    launchMethodsForProjects = updatedLaunchMethodsForProjects)
  }
}
