/*
 * Overlays each project's launch method chosen in settings onto the project model. collect
 * recomputes whenever the model or the settings' projects map changes, and if update throws, the
 * error is logged and the model passes through unchanged. update works on copies of the model's
 * maps and returns a new model.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class CustomLaunchMethodUpdater(
  private val settingsManager: SettingsManager,
) : ProjectModelUpdater {

  override fun collect(input: StateFlow<ProjectManager.Model>): StateFlow<ProjectManager.Model> {
    val customLaunchMethods = input.combineStates(settingsManager.settings.mapState { it.projects }) { model, userSettings ->
      try {
        update(model, userSettings)
      } catch (e: Exception) {
        Logger.error(e, "Couldn't update project model")
        model
      }
    }
    return customLaunchMethods
  }

  private fun update(
    model: ProjectManager.Model,
    projectSettings: Map<String, ProjectSettings>,
  ): ProjectManager.Model {
    val updatedLaunchMethods = model.launchMethodsForProjects.toMutableMap()
    for ((projectId, projectSettings) in projectSettings) {
      // Projects with no chosen method, or missing from the model, keep their current flags.
      val selectedLaunchMethod = projectSettings.launchMethod ?: continue
      val updatedLaunchMethodsForProject = updatedLaunchMethods[ProjectId(projectId)]?.toMutableMap() ?: continue
      for (id in updatedLaunchMethodsForProject.keys) {
        updatedLaunchMethodsForProject.computeIfPresent(LaunchMethodId(id.value)) { _, launchMethod -> launchMethod.copy(isSelected = false) }
      }
      // Example: if methods a (selected) and b exist and settings pick b, then a becomes false and
      // b true; an unknown id leaves none selected.
      updatedLaunchMethodsForProject.computeIfPresent(LaunchMethodId(selectedLaunchMethod)) { _, launchMethod -> launchMethod.copy(isSelected = true) }
      updatedLaunchMethods[ProjectId(projectId)] = updatedLaunchMethodsForProject.toMap()
    }

    return model.copy(
      launchMethodsForProjects = updatedLaunchMethods.toMap(),
    )
  }

  override val order: Int = 6

}
