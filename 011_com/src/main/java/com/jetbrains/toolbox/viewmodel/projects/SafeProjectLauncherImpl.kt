/*
 * Resolves project and launch-method ids against the current project-manager state and starts the
 * launch, turning failures into localized snackbar notifications rather than thrown errors. Both
 * launch entry points look up the project, pick a method and hand off to safeLaunchProject;
 * setCustomLaunchMethod only rewrites settings.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.ToolNotInstalledException
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class SafeProjectLauncherImpl(
  private val projectManager: ProjectManager,
  private val snackbarManager: SnackbarManager,
  private val settingsManager: SettingsManager,
  private val i18n: I18n,
  private val coroutineScope: CoroutineScope,
) : SafeProjectLauncher {
  override suspend fun launchProject(projectId: String, launchMethodId: String) {
    // Takes one snapshot of the state, so the project and launch-method lookups below see the same
    // model even if the state changes meanwhile.
    val model = projectManager.state.value
    val project = model[projectId]
    if (project == null) {
      showNotification(i18n.tr("Failed to open {{projectId}}. The project has been deleted or moved", "projectId" to projectId))
      return
    }

    val launchMethod = model[launchMethodId]
    if (launchMethod == null) {
      showNotification(i18n.tr("Failed to open {{project name}}. Cannot find a tool to open this project.", "project name" to project.name))
      return
    }

    safeLaunchProject(project, launchMethod)
  }

  override suspend fun launchProjectWithDefaultMethod(projectId: String) {
    val model = projectManager.state.value
    val project = model[projectId]
    if (project == null) {
      showNotification(i18n.tr("Failed to open {{projectId}}. The project has been deleted or moved", "projectId" to projectId))
      return
    }

    // The first entry of the sorted list is the default. Only a RemoteProject waits for a method
    // to appear; any other project with none fails straight away.
    val launchMethod = model.sortedLaunchMethods(project.id).firstOrNull() ?: if (project is RemoteProject) {
      // Up to three times try to get a default launch method if not present
      retry(3, 1.seconds) {
        // Reads state.value afresh on each attempt, so a method published between tries is found.
        projectManager.state.value.sortedLaunchMethods(project.id).firstOrNull()
      }
    } else {
      null
    }

    if (launchMethod == null) {
      showNotification(i18n.tr("Failed to open {{project name}}. The tool associated with this project is no longer available.", "project name" to project.name))
      return
    }

    safeLaunchProject(project, launchMethod)
  }

  override fun setCustomLaunchMethod(projectId: String, launchMethodId: String) {
    settingsManager.updateSettings { selfSettings: SelfSettings ->
      val projectSettings = selfSettings.projects.toMutableMap()
      // A project with no entry yet gets a default ProjectSettings; the chosen method id is stored
      // in lastLaunchMethodToolVersion.
      projectSettings.compute(projectId) { _: String, projectSettings: ProjectSettings? ->
        (projectSettings ?: ProjectSettings()).copy(lastLaunchMethodToolVersion = launchMethodId)
      }

      selfSettings.copy(projects = projectSettings.toMap())
    }
  }

  private fun showNotification(text: String) {
    // Fire-and-forget: the caller returns before the snackbar is built or shown.
    coroutineScope.launch {
      val info = snackbarManager.inAppNotification(text)
      snackbarManager.showSnackbar(info)
    }
  }

  /**
   * Runs under the injected scope's context, so its dispatcher and job apply, while the caller
   * still suspends until the launch ends.
   */
  private suspend fun safeLaunchProject(project: Project, launchMethod: LaunchMethod): Unit = withContext(coroutineScope.coroutineContext) {
    try {
      projectManager.launch(project, launchMethod)
    } catch (e: ToolNotInstalledException) {
      Logger.info("Failed to launch project: ${e.message}")
      showNotification(i18n.tr("Please install {{tool name}} to open {{project name}}.", "project name" to project.name, "tool name" to e.toolName))
    } catch (e: Exception) {
      // The catch also traps CancellationException; this rethrows it when the coroutine was
      // cancelled, so cancellation is not reported as a failed launch.
      currentCoroutineContext().ensureActive()

      val reason = e.message
      if (reason != null) {
        showNotification(i18n.tr("Failed to open {{project name}}: {{reason}}.", "project name" to project.name, "reason" to reason))
      } else {
        showNotification(i18n.tr("Failed to open {{project name}}.", "project name" to project.name))
      }
    }
  }
}
