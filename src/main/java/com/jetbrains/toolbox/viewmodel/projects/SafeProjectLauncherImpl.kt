/*
 * Opens projects for the UI and turns launch failures into result values and in-app snackbar
 * messages. A launch looks up the project in the current ProjectManager state and picks its first
 * sorted launch method, polling a few times for remote projects whose methods are not there yet.
 * For install-and-open methods, it waits until the tool's install state settles and then re-reads
 * the methods. The launch itself runs on the IO dispatcher, and the project id sits in
 * currentlyOpening until it ends. Notifications run on the injected scope, so callers do not wait
 * for them.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.ProjectPathDoesNotExistException
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.ToolNotInstalledException
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ProjectId

import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tinylog.kotlin.Logger

class SafeProjectLauncherImpl(
    private val projectManager: ProjectManager,
    private val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    private val toolStateAggregator: ToolStateAggregator,
    private val i18n: I18n,
    private val coroutineScope: CoroutineScope,
) : SafeProjectLauncher {
    /**
     * Holds the ids of projects whose launch is in progress. It is a list rather than a set, so
     * two overlapping launches of one project add the id twice. Each launch's finally block
     * removes a single occurrence, so the id stays listed until both launches end.
     */
    override val currentlyOpening = MutableStateFlow<List<ProjectId>>(emptyList())

    /**
     * Returns NoProject or NoLaunchMethod when lookup fails, otherwise whatever safeLaunchProject
     * reports. It reads the state snapshot once, except for the retry loop and the install wait,
     * which re-read the live state.
     */
    override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): SafeProjectLauncher.Result {
        val model = projectManager.state.value
        val project = model[projectId] ?: run {
            showNotification(
                i18n.tr(
                    "Failed to open {{projectId}}. The project has been deleted or moved",
                    "projectId" to projectId.value
                )
            )
            return SafeProjectLauncher.Result.NoProject
        }

        // Splits the remote id at its first colon, so "p:env:1" becomes provider "p" and id
        // "env:1". Without a colon, both substring calls return the whole string, so provider and
        // id are equal.
        val environmentId = if (project is RemoteProject) {
            DevEnvironmentId(
                DevEnvironmentProviderId(project.environmentId.value.substringBefore(":")),
                project.environmentId.value.substringAfter(":")
            )
        } else DevEnvironmentId.local

        if (project is RemoteProject) {
            project.beforeOpen()
        }

        var launchMethod = model.sortedLaunchMethods(project.id).firstOrNull()

        // Remote launch methods may appear later, so retry with exponential backoff
        if (launchMethod == null && project is RemoteProject) {
            // Tries three times at most. A miss waits 1s, 2s, then 4s, so giving up costs about
            // seven seconds, including a final wait that no further attempt follows.
            for (attempt in 0 until 3) {
                val result = try {
                    projectManager.state.value.sortedLaunchMethods(project.id).firstOrNull()
                } catch (ex: Exception) {
                    // Rethrows if this coroutine was cancelled, so cancellation is not swallowed.
                    // Any other failure counts as a miss and is retried.
                    currentCoroutineContext().ensureActive()
                    null
                }

                if (result != null) {
                    launchMethod = result
                    break
                } else {
                    val delayMillis = 1.seconds * 2.0.pow(attempt)
                    delay(delayMillis)
                }
            }
        }

        if (launchMethod == null) {
            showNotification(
                i18n.tr(
                    "Failed to open {{project name}}. The tool associated with this project is no longer available.",
                    "project name" to project.name
                )
            )
            return SafeProjectLauncher.Result.NoLaunchMethod
        }

        when (val method = launchMethod) {
            is AvailableToolInstallAndOpenProject -> {
                // Keeps the original method when the tool never reports installed, or when no
                // method exists after the install wait.
                launchMethod = awaitInstallationUpdateLaunchMethod(environmentId, project, method.toolId) ?: method
            }

            is RemoteAvailableToolLaunchMethod -> {
                launchMethod = awaitInstallationUpdateLaunchMethod(environmentId, project, method.toolId) ?: method
            }

            else -> {}
        }

        return safeLaunchProject(project, launchMethod)
    }

    /**
     * Unlike the default-method path, this returns nothing. Callers learn of problems only through
     * the notifications shown here and in safeLaunchProject.
     */
    override suspend fun launchProject(projectId: ProjectId, launchMethodId: LaunchMethodId) {
        val model = projectManager.state.value
        val project = model[projectId] ?: run {
            showNotification(i18n.tr("Failed to open {{projectId}}. The project has been deleted or moved", "projectId" to projectId.value))
            return
        }
        val launchMethod = model[launchMethodId] ?: run {
            showNotification(i18n.tr("Failed to open {{project name}}. Cannot find a tool to open this project.", "project name" to project.name))
            return
        }
        safeLaunchProject(project, launchMethod)
    }

    /**
     * Works on a mutable copy of the projects map. compute starts from default ProjectSettings
     * when the project has no entry yet and replaces only launchMethod, keeping the other fields.
     * toMap hands back a read-only copy to the settings.
     */
    override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: LaunchMethodId) {
        settingsManager.updateSettings { settings ->
            settings.copy(projects = settings.projects.toMutableMap().apply {
                compute(projectId.value) { _, projectSettings ->
                    (projectSettings ?: ProjectSettings()).copy(launchMethod = launchMethodId.id)
                }
            }.toMap())
        }
    }

    /**
     * Fire-and-forget: the snackbar is shown on the injected scope, and the calling coroutine
     * continues at once.
     */
    private fun showNotification(text: String) {
        coroutineScope.launch {
            snackbarManager.showSnackbar(snackbarManager.inAppNotification(text))
        }
    }

    private suspend fun awaitInstallationUpdateLaunchMethod(
        environmentId: DevEnvironmentId,
        project: Project,
        toolId: ToolId,
    ): LaunchMethod? {
        // Suspends until the tool with toolId reports installed in this environment, or is not
        // listed there. If the flow completes first, `first` throws instead of returning.
        val isInstalled = toolStateAggregator.getTools(environmentId)
            .map { stateMap -> stateMap.values.firstOrNull { it.toolId == toolId } }
            .first { it == null || it.isInstalled }
            ?.isInstalled ?: false

        // The result is false only when the tool is missing from the environment's list, because
        // the filter lets through only installed or unlisted tools.
        if (!isInstalled) {
            return null
        }

        // Waits a second after the install is seen, so the launch methods are read from a later
        // state snapshot than the one where the install appeared.
        delay(1.seconds)

        // This can still be null. The caller then keeps the method it already had.
        return projectManager.state.value.sortedLaunchMethods(project.id).firstOrNull()
    }

    private suspend fun safeLaunchProject(
        project: Project,
        launchMethod: LaunchMethod
    ): SafeProjectLauncher.Result {
        return withContext(Dispatchers.IO){
            return@withContext try {
                // The id is added inside the try, so the finally below removes it even when the
                // launch throws.
                currentlyOpening.update { it + project.id }
                projectManager.launch(project, launchMethod)
                SafeProjectLauncher.Result.Success
            } catch (ex: ProjectPathDoesNotExistException) {
                Logger.info("Failed to launch project, path '${ex.path}' does not exist")
                // No notification is shown for this case. The caller gets the project id and path
                // in the result and decides what to show.
                SafeProjectLauncher.Result.PathDoesNotExist(ex.projectId, ex.path.toString())
            } catch (ex: ToolNotInstalledException) {
                Logger.info("Failed to launch project: ${ex.message}")
                showNotification(
                    i18n.tr(
                        "Please install {{tool name}} to open {{project name}}.",
                        "project name" to project.name,
                        "tool name" to ex.toolName,
                    )
                )
                SafeProjectLauncher.Result.ToolNotInstalled
            } catch (ex: EnvironmentError) {
                Logger.info("Failed to launch project: ${ex.message}")

                // Joins the localized message and the optional details with ". ". For example,
                // "Connection lost" with details "Timed out" becomes "Connection lost. Timed out".
                val reason = buildString {
                    append(ex.localized.localize(i18n))

                    ex.detailed?.let { details ->
                        append(". ")
                        append(details.localize(i18n))
                    }
                }

                showNotification(
                    i18n.tr(
                        "Failed to open {{project name}}: {{reason}}",
                        "project name" to project.name, "reason" to reason
                    )
                )

                SafeProjectLauncher.Result.Error
            } catch (ex: Exception) {
                // Rethrows when the launch coroutine was cancelled. Only other failures become an
                // Error result with a notification.
                currentCoroutineContext().ensureActive()
                val reason = ex.message
                if (reason != null) {
                    showNotification(
                        i18n.tr(
                            "Failed to open {{project name}}: {{reason}}.",
                            "project name" to project.name, "reason" to reason
                        )
                    )
                } else {
                    // Used when the exception has no message, so the text never contains "null" as
                    // a reason.
                    showNotification(i18n.tr("Failed to open {{project name}}.", "project name" to project.name))
                }
                SafeProjectLauncher.Result.Error
            } finally {
                // Removes one occurrence of the id, which matches the single add made by this
                // launch.
                currentlyOpening.update { it - project.id }
            }
        }
    }
}
