/*
 * Looks up a project and a launch method in the project manager's current model, then launches the
 * project while tracking its id in a shared flow and turning failures into in-app snackbar
 * notifications. Both public launch entry points end in safeLaunchProject. The default-method path
 * may first try to connect a disconnected remote environment, retry the launch method lookup for
 * remote projects, and wait for a tool installation before reading the method again.
 * setCustomLaunchMethod only writes the chosen method id into per-project settings.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.ToolNotInstalledException
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class SafeProjectLauncherImpl(
  private val projectManager: ProjectManager,
  private val snackbarManager: SnackbarManager,
  private val settingsManager: SettingsManager,
  private val toolStateAggregator: ToolStateAggregator,
  private val i18n: I18n,
  private val devEnvironmentManager: DevEnvironmentManager,
  private val coroutineScope: CoroutineScope,
) : SafeProjectLauncher {

  /**
   * An id is added just before projectManager.launch and removed in a finally block, so it stays
   * listed only while that launch runs. A project launched twice at once appears twice, and each
   * finished launch removes one occurrence.
   */
  override val currentlyOpening = MutableStateFlow<List<ProjectId>>(emptyList())

  override suspend fun launchProject(projectId: String, launchMethodId: String) {
    // Both lookups below read this one snapshot of the model. A missing project or method ends the
    // call with a notification and no launch.
    val model = projectManager.state.value as ProjectManager.Model
    val project = model[projectId] ?: run {
      showNotification(i18n.tr("Failed to open {{projectId}}. The project has been deleted or moved", "projectId" to projectId))
      return
    }

    val launchMethod = model[launchMethodId] ?: run {
      showNotification(i18n.tr("Failed to open {{project name}}. Cannot find a tool to open this project.", "project name" to project.name))
      return
    }

    safeLaunchProject(project, launchMethod)
  }

  override suspend fun launchProjectWithDefaultMethod(projectId: String) {
    val model = projectManager.state.value as ProjectManager.Model
    val project = model[projectId] ?: run {
      showNotification(i18n.tr("Failed to open {{projectId}}. The project has been deleted or moved", "projectId" to projectId))
      return
    }

    // "prov:env" gives provider "prov" and id "env". If there is no colon, both substring calls
    // return the whole string, so provider and id are the same text.
    val envId = if (project is RemoteProject) DevEnvironmentId(
      DevEnvironmentProviderId(project.environmentId.substringBefore(":")), project.environmentId.substringAfter(":")
    ) else DevEnvironmentId.local

    if (project is RemoteProject) {
      val environment = DevEnvironmentManagerExtensions.findEnvironment(devEnvironmentManager, envId)
      // A connection is tried only when the environment is found, is not Connected and offers a
      // Connectable feature. A failed connect is only logged, and the launch still goes ahead.
      if (environment != null && environment.agentState.value != StandardAgentState.Connected) {
        val connectFeature = environment.getFeatures().filterIsInstance<DevEnvironmentFeature.Connectable>().firstOrNull()
        if (connectFeature != null) {
          Logger.info("Found that environment: $envId is disconnected. Trying to connect before starting the project")
          if (!connectFeature.connect()) Logger.warn("The connection attempt failed for env: $envId")
        }
      }
    }

    // fast path to get the launch method:
    val launchMethod = model.sortedLaunchMethods(project.id).firstOrNull()

    // for remote projects, retry until a launch method shows up
    val launchMethodFallbackFlow = launchMethod ?: if (project is RemoteProject) {
      // re-read the current state because new launch methods might have been added meanwhile
      retry(3, initialDelay = 1.seconds, factor = 2.0) { (projectManager.state.value as ProjectManager.Model).sortedLaunchMethods(project.id).firstOrNull() }
    } else null

    // Local projects get no retry. A null here, after both the fast path and any retries, ends the
    // call with a notification.
    val resolvedLaunchMethod = launchMethodFallbackFlow ?: run {
      showNotification(i18n.tr("Failed to open {{project name}}. The tool associated with this project is no longer available.", "project name" to project.name))
      return
    }

    // For install-and-open methods, this waits for the tool and then reads the method again. If
    // the tool is not installed or no method appears, the original resolved method is used.
    val finalLaunchMethod = when (resolvedLaunchMethod) {
        is AvailableToolInstallAndOpenProject -> awaitInstallationUpdateLaunchMethod(envId, project, resolvedLaunchMethod.toolId)
          ?: resolvedLaunchMethod

        is RemoteAvailableToolLaunchMethod -> awaitInstallationUpdateLaunchMethod(envId, project, resolvedLaunchMethod.toolId)
          ?: resolvedLaunchMethod

        else -> resolvedLaunchMethod
    }

    safeLaunchProject(project, finalLaunchMethod)
  }

  /**
   * Settings stored for the project keep every field but launchMethodId. A project with no entry
   * yet gets default ProjectSettings with just this id set.
   */
  override fun setCustomLaunchMethod(projectId: String, launchMethodId: String) {
    settingsManager.updateSettings {
      val updatedProjects = it.projects.toMutableMap().also { projectSettings ->
        projectSettings.compute(projectId) { _, prev ->
          (prev ?: ProjectSettings()).copy(launchMethodId = launchMethodId)
        }
      }
      it.copy(projects = updatedProjects.toMap())
    }
  }

  /**
   * The snackbar is launched on the injected scope, so the caller returns without waiting for it
   * to be shown.
   */
  private fun showNotification(text: String) {
    coroutineScope.launch {
      snackbarManager.showSnackbar(snackbarManager.inAppNotification(text))
    }
  }

  private suspend fun awaitInstallationUpdateLaunchMethod(environmentId: DevEnvironmentId, project: Project, toolId: ApplicationType): LaunchMethod? {
    // Emits the first tool whose toolId matches, or null when the environment lists no such tool.
    val flow = toolStateAggregator.getTools(environmentId).mapState { stateMap -> stateMap.values.firstOrNull { it.toolId == toolId } }
    // Suspends until the tool reports itself installed in this environment, or is not listed there.
    val finalToolDescription = flow.first { it == null || it.isInstalled }
    // A tool that was never listed counts as not installed, so the caller falls back.
    if (!(finalToolDescription?.isInstalled ?: false)) return null
    // give the project manager time to update the launch methods
    delay(1.seconds)
    // Can still be null if no launch method exists yet. The caller then uses its resolved method.
    return (projectManager.state.value as ProjectManager.Model).sortedLaunchMethods(project.id).firstOrNull()
  }

  private suspend fun safeLaunchProject(project: Project, launchMethod: LaunchMethod): Unit =
    withContext(coroutineScope.coroutineContext) {
      try {
        // this try-finally block makes sure we don't leave orphan currentlyOpening items
        currentlyOpening.update { it + project.id }
        projectManager.launch(project, launchMethod)
      }
      catch (e: ToolNotInstalledException) {
        Logger.info("Failed to launch project: ${e.message}")
        showNotification(i18n.tr("Please install {{tool name}} to open {{project name}}.", "project name" to project.name, "tool name" to e.toolName))
      }
      catch (e: Exception) {
        // CancellationException is also an Exception. This rethrows when the coroutine was
        // cancelled, so cancellation shows no failure snackbar.
        currentCoroutineContext().ensureActive()
        // With no exception message, the notification leaves out the reason part.
        e.message?.let {
          showNotification(i18n.tr("Failed to open {{project name}}: {{reason}}.", "project name" to project.name, "reason" to it))
        } ?: showNotification(i18n.tr("Failed to open {{project name}}.", "project name" to project.name))
      }
      finally {
        // Runs on success, on either handled failure and on cancellation, so no stale id is left
        // in currentlyOpening.
        currentlyOpening.update { it - project.id }
      }
    }
}
