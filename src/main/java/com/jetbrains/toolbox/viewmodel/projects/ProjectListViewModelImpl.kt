/*
 * Builds the project list shown for one development environment as a StateFlow of
 * ProjectListViewState. The project model, per-project remote statuses, tool descriptions,
 * favorite and hidden settings and the list of projects being opened are combined, and any change
 * rebuilds the whole list through viewState. Each checked-out project becomes a view state unless
 * it is still hidden, gets its status, icon, launch methods and possibly a linked tool
 * description, and is then sorted into a favorites or regular section. markFavorite and markHidden
 * only write settings, and the new values reach the list through the favoriteProjects and
 * hiddenProjects flows.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.AirWorkspace
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.CheckedOutProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.ProjectIndexer
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.preferredLaunchMethod
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.util.getPresentablePath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Instant
import kotlinx.datetime.toStdlibInstant

/**
 * Log collection and safe launching are handed to the constructor arguments through delegation.
 * When supportsFavorites is false, no project lands in the favorites section, even if it is marked
 * favorite in settings.
 */
internal class ProjectListViewModelImpl(
    private val enviromentId: DevEnvironmentId,
    private val projectManager: ProjectManager,
    private val toolManager: ToolManager,
    private val toolStateAggregator: ToolStateAggregator,
    private val remoteStatusAggregator: RemoteProjectStatusAggregator,
    private val settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
    projectLogCollector: ProjectLogCollector,
    safeProjectLauncher: SafeProjectLauncher,
    private val i18n: StateFlow<I18n>,
    private val supportsFavorites: Boolean,
    projectIndexer: Lazy<ProjectIndexer>,
) : ProjectLogCollector by projectLogCollector,
    ProjectListViewModel,
    SafeProjectLauncher by safeProjectLauncher {

    /**
     * The Lazy delegate resolves the indexer only on first access to this property.
     */
    override val projectIndexer: ProjectIndexer by projectIndexer

    /**
     * Holds the id strings of favorite projects, matched against ProjectId.value in
     * toFileSystemProjectViewState.
     */
    private val favoriteProjects =
        settingsManager.settings.mapState { it.favoriteProjects }

    /**
     * Maps a project id string to the instant it was hidden, only for the Environment scope.
     */
    private val hiddenProjects =
        settingsManager.settings.mapState { it.getHiddenProjects(ProjectSettings.HiddenFrom.Environment) }

    /**
     * The default value is built synchronously from the current project model with empty status
     * and tool maps and no opening projects, so the flow has a usable list before the suspending
     * block provides the combined flow.
     */
    override val state: StateFlow<ProjectListViewState> =
        coroutineScope.createFromSuspending(
            defaultValue = viewState(
                projectManager.state.value,
                emptyMap(),
                emptyMap(),
                favoriteProjects.value,
                hiddenProjects.value,
                emptyList()
            )
        ) {
            val projectModelFlow = projectManager.state
            // Statuses and tool descriptions are both scoped to this view model's environment id.
            val statusPerProjectFlow = remoteStatusAggregator.statusPerProject(enviromentId)
            val toolDescriptionsFlow = toolStateAggregator.getTools(enviromentId)

            // A new value from any of these six flows recomputes the entire view state.
            combineStates(
                projectModelFlow,
                statusPerProjectFlow,
                toolDescriptionsFlow,
                favoriteProjects,
                hiddenProjects,
                currentlyOpening,
                ::viewState
            )
        }

    private fun viewState(
        projectModel: ProjectManager.Model,
        statusPerProject: Map<ProjectId, ProjectStatus>,
        toolDescriptions: Map<ChannelId, ToolDescription>,
        favorites: Set<String>,
        hidden: Map<String, Instant>,
        currentlyOpening: List<ProjectId>,
    ): ProjectListViewState {
        // The index by toolId is built only if a preferred launch method needs a lookup by tool
        // id. If two descriptions share a toolId, associateBy keeps the last one.
        val toolDescriptionsByToolId by lazy { toolDescriptions.values.associateBy { it.toolId } }

        // Projects are ordered newest lastModified first, and the regular section keeps this
        // order.
        val fileSystemProjectViewStates =
            projectModel.projects
                .filterIsInstance<CheckedOutProject>()
                .sortedByDescending { it.lastModified }
                .mapNotNull { project ->
                    val launchMethods = projectModel.sortedLaunchMethods(project.id)
                    // A tool description is linked only for a remote tool whose counterpart status
                    // is missing, or for an install-and-open method looked up by tool id. Any
                    // other preferred method, or none, gives null.
                    val linkedToolDescription =
                        projectModel.preferredLaunchMethod(project.id)?.let { launchMethod ->
                            when (launchMethod) {
                                is RemoteToolLaunchMethod -> toolDescriptions[launchMethod.remoteChannelId]
                                    ?.takeIf { it.counterpartStatus.isMissing }
                                is AvailableToolInstallAndOpenProject -> toolDescriptionsByToolId[launchMethod.toolId]
                                is RemoteAvailableToolLaunchMethod -> toolDescriptionsByToolId[launchMethod.toolId]
                                else -> null
                            }
                        }?.toViewState(i18n)

                    // A null result for a hidden project is dropped by mapNotNull. The linked
                    // description is attached afterwards because the template always sets it to
                    // null.
                    toFileSystemProjectViewState(
                        project,
                        statusPerProject,
                        launchMethods,
                        favorites,
                        hidden
                    )
                        ?.copy(toolDescription = linkedToolDescription)
                }

        // A project marked favorite while favorites are unsupported goes to the regular list and
        // still carries favorite = true.
        val (favoriteProjects, projects) = fileSystemProjectViewStates.partition {
            it.favorite && supportsFavorites
        }

        // Favorites are sorted alphabetically by name, while the regular list stays in
        // lastModified order.
        return ProjectListViewState(
            favoriteProjects.sortedBy { it.name },
            projects,
            currentlyOpening
        )
    }


    override fun markFavorite(id: ProjectId, value: Boolean) {
        // The list is not changed here directly. It updates once the new settings come back
        // through favoriteProjects.
        settingsManager.updateSettings { settings ->
            settings.markProjectFavorite(id.value, value)
        }
    }

    override fun markHidden(id: ProjectId, value: Boolean) {
        // Hiding lasts until the project is modified after the recorded hide instant, as checked
        // in toFileSystemProjectViewState.
        settingsManager.updateSettings { settings ->
            settings.markProjectHidden(id.value, value, ProjectSettings.HiddenFrom.Environment)
        }
    }

    private fun toFileSystemProjectViewState(
        project: CheckedOutProject,
        statusPerProject: Map<ProjectId, ProjectStatus>,
        launchMethods: List<LaunchMethod>,
        favorites: Set<String>,
        hidden: Map<String, Instant>,
    ): FileSystemProjectViewState? {
        // For example, if a project was hidden at 10:00 and last modified at 10:00, it stays
        // hidden because the check uses >=. If it was last modified at 10:05, it is shown again.
        val hiddenAt = hidden[project.id.value]

        // A hidden project shows up again only once it has been modified after being hidden.
        if (hiddenAt != null && hiddenAt >= project.lastModified.toStdlibInstant()) {
            return null
        }

        // Because this when is an expression without else, its three branches must cover every
        // CheckedOutProject subtype, so a new subtype needs its own branch here.
        val template = when (project) {
            is FileSystemProject -> project.toFileSystemProjectViewState()
            is AirWorkspace -> project.toFileSystemProjectViewState()
            is RemoteProject -> project.toFileSystemProjectViewState()
        }
        // The template's placeholder status, favorite flag and empty launch methods are replaced
        // here. A missing status becomes UNKNOWN. The project's own default icon is used only when
        // its icon set is not EMPTY and getDefault returns a value, otherwise the avatar stays.
        // Launch methods whose toViewState gives null are dropped.
        return template.copy(
            status = statusPerProject[project.id] ?: ProjectStatus.UNKNOWN,
            iconData = project.iconSet
                .takeIf { it != IconSet.EMPTY }
                ?.getDefault(false)?.let(::ProjectImageIconData) ?: template.iconData,
            favorite = favorites.contains(project.id.value),
            launchMethods = launchMethods.mapNotNull { it.toViewState(toolManager) }
        )
    }

    private fun FileSystemProject.toFileSystemProjectViewState(): FileSystemProjectViewState {
        // The presentable path is both the shown location and the avatar seed, so the same
        // directory always gets the same avatar.
        val location = getPresentablePath(directory.toFile())
        return FileSystemProjectViewState(
            projectId = id,
            name = name,
            location = location,
            deleted = deleted,
            status = ProjectStatus.UNKNOWN,
            iconData = ProjectAvatarIconData(
                name = name,
                avatarSeed = location,
            ),
            isFromSpace = false,
            favorite = false,
            actions = listOf(
                ProjectAction.Hide,
                ProjectAction.OpenInFileManager(directory),
            ),
            launchMethods = emptyList(),
            toolDescription = null,
        )
    }

    private fun AirWorkspace.toFileSystemProjectViewState(): FileSystemProjectViewState {
        // A workspace with several paths shows them joined with the default ", " separator, and
        // that joined string also seeds the avatar.
        val location = paths.joinToString { getPresentablePath(it.toFile()) }
        return FileSystemProjectViewState(
            projectId = id,
            name = name,
            location = location,
            deleted = deleted,
            status = ProjectStatus.UNKNOWN,
            iconData = ProjectAvatarIconData(
                name = name,
                avatarSeed = location,
            ),
            isFromSpace = false,
            favorite = false,
            actions = listOf(ProjectAction.Hide),
            launchMethods = emptyList(),
            toolDescription = null,
        )
    }

    /**
     * A remote project's location is used as given. Its only action is CollectLogs, so unlike the
     * other two kinds it offers no Hide action.
     */
    private fun RemoteProject.toFileSystemProjectViewState() =
        FileSystemProjectViewState(
            projectId = id,
            name = name,
            location = location,
            deleted = deleted,
            status = ProjectStatus.UNKNOWN,
            iconData = ProjectAvatarIconData(
                name = name,
                avatarSeed = location,
            ),
            isFromSpace = false,
            favorite = false,
            actions = listOf(ProjectAction.CollectLogs),
            launchMethods = emptyList(),
            toolDescription = null,
        )
}
