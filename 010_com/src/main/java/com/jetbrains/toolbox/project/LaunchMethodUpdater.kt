/*
 * Adds launch methods to the project model whenever the incoming model or the subclass's external
 * state changes. collect combines both flows and runs update, which asks the subclass for each
 * project's methods, given its sources and the external state. The results are merged into the
 * model's method set and its per-project map.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

internal abstract class LaunchMethodUpdater<ExternalState> : ProjectModelUpdater {
  protected abstract val externalStateFlow: StateFlow<ExternalState>

  final override fun collect(input: StateFlow<ProjectManager.Model>): StateFlow<ProjectManager.Model> {
    return input.combineStates(externalStateFlow) { model, extState ->
      try {
        update(model, extState)
      } catch (e: Exception) {
        Logger.error(e, "Couldn't update project model")
        model
      }
    }
  }

  protected abstract fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: ExternalState,
  ): List<LaunchMethodWithPriority>

  private fun update(model: ProjectManager.Model, externalState: ExternalState): ProjectManager.Model {
    val launchMethods = model.launchMethods.toMutableSet()
    val launchMethodsForProjects = model.launchMethodsForProjects.toMutableMap()

    for (project in model.projects) {
      val id = project.id
      // A project with no recorded sources is still queried, with an empty set.
      val sources = model.sources[id] ?: emptySet()
      val newMethods = getLaunchMethods(project, sources, externalState)
      // A project that gets no new methods keeps its existing map entry untouched.
      if (newMethods.isNotEmpty()) {
        launchMethods.addAll(newMethods.map(LaunchMethodWithPriority::method))
        launchMethodsForProjects.compute(
          key = id,
          remappingFunction = launchMethodsMerger(newMethods)
        )
      }
    }
    // Only the two launch-method fields are replaced, and projects and sources carry over as they
    // are.
    return model.copy(launchMethods = launchMethods, launchMethodsForProjects = launchMethodsForProjects)
  }
}
