/*
 * Keeps the project model in step with each project's saved launch method, marking the chosen
 * method as custom and all other methods as not custom. The upstream model flow is combined with
 * the projects map from the settings, and the result is recomputed whenever either one emits. The
 * output is an eagerly started StateFlow in the given scope, seeded with the input's current
 * value. If an update throws, the error is logged and the upstream model passes through unchanged.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

class CustomLaunchMethodUpdater(
  private val settingsManager: SettingsManager,
  private val coroutineScope: CoroutineScope
) : ProjectModelUpdater {
  override val order: Int = 7

  override fun collect(
    input: StateFlow<ProjectManager.Model>
  ): StateFlow<ProjectManager.Model> {
    return input.combine(settingsManager.settings.map { it.projects }) { projectManagerModel, projectSettings ->
      try {
        update(projectManagerModel, projectSettings)
      }
      catch (e: Exception) {
        Logger.error(e, "Couldn't update project model")
        projectManagerModel
      }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, input.value)
  }

  private fun update(
    projectManagerModel: ProjectManager.Model,
    projectSettings: Map<String, ProjectSettings>
  ): ProjectManager.Model {
    val newModelMap = projectManagerModel.launchMethodsForProjects.toMutableMap()

    // Settings keys are plain strings wrapped as ProjectId, so settings for projects absent from
    // the model are ignored.
    projectSettings.entries.forEach { (projectId, projectSetting) ->
      val customLaunchMethodId = projectSetting.launchMethod
      // Projects with no saved launch method keep whatever isCustom flags the upstream model
      // carried.
      if (customLaunchMethodId != null) {
        newModelMap.get(ProjectId(projectId))?.let { methodWithPriorities ->
          val updatedMethodWithPriority = methodWithPriorities.toMutableMap()
          // Clearing every flag first means at most one method per project ends up custom.
          updatedMethodWithPriority.keys.forEach { launchMethodId ->
            updatedMethodWithPriority.computeIfPresent(launchMethodId) { _, launchMethodPriority ->
              launchMethodPriority.copy(isCustom = false)
            }
          }
          // If the saved ID is no longer offered, for example "x" with methods a and b, both stay
          // false and nothing is custom.
          updatedMethodWithPriority.computeIfPresent(LaunchMethodId(customLaunchMethodId)) { _, launchMethodPriority ->
            launchMethodPriority.copy(isCustom = true)
          }
          newModelMap.put(ProjectId(projectId), updatedMethodWithPriority.toMap())
        }
      }
    }
    return projectManagerModel.copy(launchMethodsForProjects = newModelMap.toMap())
  }
}
