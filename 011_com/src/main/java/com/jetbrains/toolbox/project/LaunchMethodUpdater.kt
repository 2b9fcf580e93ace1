package com.jetbrains.toolbox.project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

abstract class LaunchMethodUpdater<ExternalState>(protected val coroutineScope: CoroutineScope) : ProjectModelUpdater {
  protected abstract val externalStateFlow: StateFlow<ExternalState>

  /**
   * Until the first combined value arrives, the result holds the input model unchanged; Eagerly
   * starts collecting right away in coroutineScope.
   */
  final override fun collect(input: StateFlow<ProjectManager.Model>): StateFlow<ProjectManager.Model> {
    return combine(input, externalStateFlow) { model, externalState ->
      try {
        update(model, externalState)
      }
      catch (e: Exception) {
        Logger.error(e, "Couldn't update project model")
        model
      }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, input.value)
  }

  protected abstract fun getLaunchMethods(project: Project, sources: Collection<ProjectSource>, externalState: ExternalState): List<LaunchMethodWithPriority>

  private fun update(model: ProjectManager.Model, externalState: ExternalState): ProjectManager.Model {
    val updatedLaunchMethods = model.launchMethods.toMutableSet()
    val updatedLaunchMethodsForProjects = model.launchMethodsForProjects.toMutableMap()

    for (project in model.projects) {
      val projectId = project.id
      val sources = model.sources[projectId] ?: emptySet()
      val launchMethods = getLaunchMethods(project, sources, externalState)
      if (launchMethods.isNotEmpty()) {
        updatedLaunchMethods += launchMethods.map { it.method }
        // Merges into the project's existing map: entries from earlier updates stay, and for a
        // repeated method id the higher priority is kept.
        updatedLaunchMethodsForProjects.compute(projectId) { _, previous ->
          val res = previous?.toMutableMap() ?: mutableMapOf()

          for ((method, priority) in launchMethods) {
            val id = method.id
            res.compute(id) { _, previous ->
              priority maxOf previous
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
