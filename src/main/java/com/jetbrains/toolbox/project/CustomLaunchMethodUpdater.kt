/*
 * Feeds the user's saved launch-method choices into the project model stream. `combine` recomputes
 * the model whenever either the model flow or the settings flow emits. For each project, `update`
 * clears the `specifiedByUser` flag on all of the project's launch methods and then sets it on the
 * chosen one. If any exception is thrown, the model passes through unchanged.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import org.tinylog.kotlin.Logger

class CustomLaunchMethodUpdater(private val settingsManager: SettingsManager) : ProjectModelUpdater {
    override val order: Int = 7

    override fun updateProjectModel(input: Flow<ProjectManager.Model>): Flow<ProjectManager.Model> =
        input.combine(settingsManager.settings.map { it.projects }) { model, projectSettings ->
            try {
                update(model, projectSettings)
            } catch (e: Exception) {
                Logger.error(e, "Couldn't update project model")
                model
            }
        }

    private fun update(model: ProjectManager.Model, projectSettings: Map<String, ProjectSettings>): ProjectManager.Model {
        val updatedLaunchMethods = model.launchMethodsForProjects.toMutableMap()

        for ((projectId, settings) in projectSettings) {
            // Projects with no saved choice keep whatever flags they already have.
            val launchMethod = settings.launchMethod ?: continue
            // A project that is in settings but has no launch methods in the model is skipped.
            val methodsForProject = updatedLaunchMethods[ProjectId(projectId)]?.toMutableMap() ?: continue

            // Adjust every known method first, then apply the user's selected one on top
            methodsForProject.keys.forEach {
                // For example, if the user switches from A to B, A's earlier true flag is reset
                // here, so only B ends up marked.
                methodsForProject.computeIfPresent(it, ::updateLaunchMethodPriority)
            }
            // If the saved id is not among the project's methods, nothing is marked, but the flags
            // were still cleared above.
            methodsForProject.computeIfPresent(LaunchMethodId(launchMethod), ::selectLaunchMethodPriority)

            updatedLaunchMethods.put(ProjectId(projectId), methodsForProject.toMap())
        }

        return model.copy(launchMethodsForProjects = updatedLaunchMethods.toMap())
    }
}

/**
 * Clears the user's choice from a launch method's priority.
 */
private fun updateLaunchMethodPriority(id: LaunchMethodId, priority: LaunchMethodPriority): LaunchMethodPriority =
    priority.copy(specifiedByUser = false)

/**
 * Marks the launch method the user chose for the project.
 */
private fun selectLaunchMethodPriority(id: LaunchMethodId, priority: LaunchMethodPriority): LaunchMethodPriority =
    priority.copy(specifiedByUser = true)
