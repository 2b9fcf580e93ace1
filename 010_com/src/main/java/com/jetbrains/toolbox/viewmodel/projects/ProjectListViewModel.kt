/*
 * Builds a live view state for the project list and carries out user actions on projects. Local
 * filesystem projects and Fleet workspaces are sorted newest first, hidden ones are dropped, and
 * the rest are split into favorite and regular lists. Space repositories are grouped under the
 * Space service instance whose domain they match. Launch actions read the current project model,
 * choose a launch method and report any failure as an in-app snackbar. Favorite, hidden and
 * custom-launch-method changes go through settings updates, and the settings flow is one of the
 * sources that rebuild the state.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LinkedProject
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectId
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.SpaceRepository
import com.jetbrains.toolbox.project.ToolNotInstalledException
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class ProjectListViewModel(
    private val projectManager: ProjectManager,
    private val toolManager: ToolManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val settingsManager: SettingsManager,
    private val snackbarManager: SnackbarManager,
    private val i18n: I18n,
    private val coroutineScope: CoroutineScope,
    themeManager: ThemeManager,
    serviceManager: ServiceManager
) {

    /**
     * Rebuilt whenever any of the five combined sources changes. Only the keys of the
     * hidden-projects map are used, so only membership matters. The tool model and available tools
     * are read inside the transform as current values and are not combined sources, so a change to
     * them alone does not rebuild this state.
     */
    val state: StateFlow<ProjectListViewState> =
        combineStates(
            projectManager.state,
            settingsManager.settings.mapState { settings -> settings.favoriteProjects },
            settingsManager.settings.mapState { settings -> settings.hiddenProjects.keys },
            themeManager.isDarkTheme,
            serviceManager.serviceInstances,
        ) { projects, favorites, hiddenProjects, isDark, serviceInstances ->
            val localProjects = projects.projects.filter { project -> project is FileSystemProject || project is FleetWorkspace }
                .sortedByDescending { project ->
                    when (project) {
                        is FileSystemProject -> project.lastModified
                        is FleetWorkspace -> project.lastModified
                        else -> Instant.DISTANT_PAST
                    }
                }.mapNotNull { project ->
                    val launchMethods = projects.sortedLaunchMethods(project)

                    // Links whose target id cannot be resolved in the model are skipped, and a
                    // project with no link entry gets an empty list.
                    val linkedProjects = projects.linkedProjects[project.id]?.mapNotNull { linkedProject -> projects.get(linkedProject.projectId) }.orEmpty()

                    // Returns null for hidden projects and for unsupported types, and mapNotNull
                    // drops those entries, so the newest-first order of the rest is kept.
                    toFileSystemProjectViewState(project, launchMethods, linkedProjects, favorites, hiddenProjects, isDark)
                }

            // Each Space instance becomes a key mapped to the repositories whose instance equals
            // its domain. Repositories that match no listed instance do not appear anywhere. Two
            // instances with equal view states collapse into one key, and the last one wins.
            val spaceProjects = serviceInstances.filterIsInstance<SpaceServiceInstance>().associate { serviceInstance ->
                serviceInstance.toViewState() to projects.projects.filterIsInstance<SpaceRepository>().filter { project -> project.instance == serviceInstance.domain }.map { project ->
                    toSpaceRepositoryViewState(
                        project = project,
                        linkedProjects = projects.linkedProjects[project.id] ?: emptySet(),
                        launchMethods = projects.sortedLaunchMethods(project)
                    )
                }
            }

            // Favorites are re-sorted by name, while regular projects keep the newest-first order
            // from above.
            ProjectListViewState(
                favoriteProjects = localProjects.filter { project -> project.favorite }.sortedBy { it.name },
                regularProjects = localProjects.filter { project -> !project.favorite },
                spaceProjects = spaceProjects
            )
        }

    /**
     * Orders the project's launch methods by their mapped value, highest first, and resolves each
     * id through the model. Ids the model no longer knows are skipped. For example, {a→3, b→7,
     * c→5} gives b, c, a.
     */
    private fun ProjectManager.Model.sortedLaunchMethods(project: Project): List<LaunchMethod> {
        val methods = launchMethodsForProjects[project.id] ?: return emptyList()

        return methods.entries.sortedByDescending { it.value }.mapNotNull { (methodId, _) -> get(methodId) }
    }

    /**
     * Works on a single snapshot of the project model, so the project and the launch method are
     * looked up in the same model state.
     */
    suspend fun launchProject(projectId: ProjectId, launchMethodId: LaunchMethodId) {
        val model = projectManager.state.value
        val project = model.get(projectId)

        if (project == null) {
            // The project ID is shown because there is no project to take a name from.
            showNotification(i18n.tr("Failed to open {{project ID}}. The project has been deleted or moved", "project ID" to projectId.value,))
            return
        }

        val launchMethod = model.get(launchMethodId)

        if (launchMethod == null) {
            showNotification(i18n.tr("Failed to open {{project name}}. Cannot find a tool to open this project.", "project name" to project.name))
            return
        }

        safeLaunchProject(project, launchMethod)
    }

    /**
     * Does not suspend. The snackbar is shown in a coroutine on the view model's scope, so callers
     * return without waiting for it.
     */
    private fun showNotification(text: String) {
        coroutineScope.launch {
            snackbarManager.showSnackbar(
                snackbarManager.inAppNotification(
                    text = text
                )
            )
        }
    }

    /**
     * Uses the highest-ranked launch method from sortedLaunchMethods. If the project has no
     * resolvable methods, a notification is shown instead.
     */
    suspend fun launchProjectWithDefaultMethod(projectId: ProjectId) {
        val model = projectManager.state.value
        val project = model.get(projectId)

        if (project == null) {
            showNotification(i18n.tr("Failed to open {{project ID}}. The project has been deleted or moved", "project ID" to projectId.value,))
            return
        }

        val launchMethod = model.sortedLaunchMethods(project).firstOrNull()

        if (launchMethod == null) {
            showNotification(
                i18n.tr(
                    "Failed to open {{project name}}. The tool associated with this project is no longer available.",
                    "project name" to project.name
                )
            )
            return
        }

        safeLaunchProject(project, launchMethod)
    }

    /**
     * ToolNotInstalledException is caught before the general Exception handler. Without that order
     * it would get the generic message instead of the install prompt. No exception escapes to the
     * caller; every failure becomes a notification.
     */
    private suspend fun safeLaunchProject(project: Project, launchMethod: LaunchMethod) {
        try {
            projectManager.launch(project, launchMethod)
        } catch (e: ToolNotInstalledException) {
            Logger.info("Failed to launch project: ${e.message}")
            showNotification(
                i18n.tr(
                    "Please install {{tool name}} to open {{project name}}.",
                    "project name" to project.name,
                    "tool name" to e.toolName
                )
            )
        } catch (e: Exception) {
            // The failure reason is included only when the exception carries a message. Otherwise
            // the shorter text without a reason is shown.
            e.message?.let { message ->
                showNotification(
                    i18n.tr(
                        "Failed to open {{project name}}: {{reason}}.",
                        "project name" to project.name,
                        "reason" to message
                    )
                )
            } ?: showNotification(
                i18n.tr(
                    "Failed to open {{project name}}.",
                    "project name" to project.name
                )
            )
        }
    }

    /**
     * Stored under the raw string value of the id, which is the same key the favorites set is
     * checked against when the state is built.
     */
    fun markFavorite(id: ProjectId, value: Boolean) {
        settingsManager.updateSettings {
            it.markProjectFavorite(id.value, value)
        }
    }

    /**
     * Stored under the raw id string. The hidden-projects keys flow into the combined state and
     * filter the project out of both local lists.
     */
    fun markHidden(id: ProjectId, value: Boolean) {
        settingsManager.updateSettings {
            it.markProjectHidden(id.value, value)
        }
    }

    /**
     * The projects map is copied before it is changed, so the previous settings object is left as
     * it was. compute creates a default ProjectSettings when the project has no entry yet.
     * Otherwise it keeps the other fields and replaces only customLaunchMethod.
     */
    fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: LaunchMethodId) {
        settingsManager.updateSettings {
            it.copy(projects = it.projects.toMutableMap().apply {
                compute(projectId.value) { _, settings ->
                    (settings ?: ProjectSettings()).copy(customLaunchMethod = launchMethodId)
                }
            }.toMap())
        }
    }

    private fun toFileSystemProjectViewState(
        project: Project,
        launchMethods: List<LaunchMethod>,
        linkedProjects: List<Project>,
        favorites: Set<String>,
        hiddenProjects: Set<String>,
        isDark: Boolean
    ): FileSystemProjectViewState? {
        // Hidden projects are rejected before any tool lookups are made.
        if (project.id.value in hiddenProjects) return null

        // The else branch returns null from the whole function, so only the two local project
        // kinds get a view state.
        val fileSystemProjectViewState: FileSystemProjectViewState = when (project) {
            is FileSystemProject -> toFileSystemProjectViewState(project)
            is FleetWorkspace -> toFileSystemProjectViewState(project)
            else -> return null
        }

        // Takes the first installed-tool method in ranked order and looks up its channel in the
        // current tool model. The result is null if there is no such method or the channel is
        // gone.
        val defaultInstalledTool = launchMethods.filterIsInstance<InstalledToolOpenProject>().firstOrNull()?.let { installToolOpenProject ->
            toolManager.model.value[installToolOpenProject.channelId]
        }

        val defaultAvailableTool = launchMethods.filterIsInstance<AvailableToolInstallAndOpenProject>().firstOrNull()?.let { installToolOpenProject ->
            availableTools.value.tools[installToolOpenProject.toolId]
        }

        // Fallback order: the project's own icon for the current theme, then the icon of the
        // default installed tool, then the icon of the available tool's stable version. If all of
        // these are missing, the icon stays null.
        val icon = project.iconSet.getDefault(isDark)
            ?: defaultInstalledTool?.tool?.icon
            ?: defaultAvailableTool?.stableVersionWithBuilds?.version?.icon

        // Only installed-tool methods whose channel still exists are offered. Install-and-open
        // methods and stale channels are left out, and the ranked order is kept.
        val launchMethodViewState = launchMethods.mapNotNull { launchMethod ->
            val installedToolOpenProject = launchMethod as? InstalledToolOpenProject ?: return@mapNotNull null

            val toolInstance = toolManager.model.value[installedToolOpenProject.channelId] ?: return@mapNotNull null

            InstalledToolLaunchMethodViewState(
                id = launchMethod.id,
                name = displayNameWithVersion(toolInstance.channel, toolInstance.tool),
                icon = toolInstance.tool.icon,
                channelId = installedToolOpenProject.channelId
            )
        }

        // True when any resolved linked project is a Space repository.
        val isFromSpace = linkedProjects.any { project -> project is SpaceRepository }

        return fileSystemProjectViewState.copy(
            icon = icon,
            isFromSpace = isFromSpace,
            favorite = project.id.value in favorites,
            launchWithView = launchMethodViewState
        )
    }

    /**
     * Builds only the base fields. Multiple workspace paths are joined with the default ", "
     * separator, and there is no single original directory. The icon, favorite flag and launch
     * options are filled in later by the caller through copy.
     */
    private fun toFileSystemProjectViewState(project: FleetWorkspace): FileSystemProjectViewState {
        return FileSystemProjectViewState(
            id = project.id,
            name = project.name,
            absolutePath = project.paths.joinToString(),
            icon = null,
            originalProject = null,
            isFromSpace = false,
            favorite = false,
            launchWithView = emptyList()
        )
    }

    /**
     * Same base fields as for a workspace, but the path and the original project both come from
     * the project's directory.
     */
    private fun toFileSystemProjectViewState(project: FileSystemProject): FileSystemProjectViewState {
        return FileSystemProjectViewState(
            id = project.id,
            name = project.name,
            absolutePath = project.directory.toString(),
            icon = null,
            originalProject = project.directory,
            isFromSpace = false,
            favorite = false,
            launchWithView = emptyList()
        )
    }

    /**
     * Launch options are filtered the same way as for local projects: only installed-tool methods
     * whose channel is still present are kept.
     */
    private fun toSpaceRepositoryViewState(
        project: SpaceRepository,
        linkedProjects: Collection<LinkedProject>,
        launchMethods: List<LaunchMethod>
    ): SpaceRepositoryViewState {
        val launchMethodViewState = launchMethods.mapNotNull { launchMethod ->
            val installedToolOpenProject = launchMethod as? InstalledToolOpenProject ?: return@mapNotNull null

            val toolInstance = toolManager.model.value[installedToolOpenProject.channelId] ?: return@mapNotNull null

            InstalledToolLaunchMethodViewState(
                id = launchMethod.id,
                name = displayNameWithVersion(toolInstance.channel, toolInstance.tool),
                icon = toolInstance.tool.icon,
                channelId = installedToolOpenProject.channelId
            )
        }

        // True when any link to this repository is of the IsVcsRoot kind. The empty set used for
        // unlinked repositories yields false.
        val isAssociatedWithVsc = linkedProjects.any { it is LinkedProject.IsVcsRoot }

        return SpaceRepositoryViewState(
            id = project.id,
            name = project.name,
            repositoryName = project.projectName,
            instance = project.instance,
            isAssociatedWithVsc = isAssociatedWithVsc,
            launchWithView = launchMethodViewState
        )
    }

    /**
     * A plain field mapping. Its result is used as the map key that groups repositories in the
     * state.
     */
    private fun SpaceServiceInstance.toViewState(): SpaceInstanceViewState {
        return SpaceInstanceViewState(
            domain = domain,
            instanceServiceUrl = instanceUrl,
            name = name,
        )
    }
}
