/*
 * Builds the project list screen state for one development environment and forwards user actions
 * to settings, the launcher and the log collector. The state flow combines nine inputs (project
 * model, remote statuses, tool descriptions, favourites, hidden projects, theme, service
 * instances, devcontainers state and projects being opened) and recomputes the whole view state
 * through viewState whenever any of them changes. Marking a project favourite or hidden only
 * writes settings; the change comes back through the favourite and hidden flows, which rebuild the
 * list.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.CheckedOutProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.LinkedProject
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.preferredLaunchMethod
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.SpaceRepository
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.util.getPresentablePath

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant

import name.kropp.kotlinx.gettext.I18n

/**
 * Log collection is delegated to projectLogCollector, and launching goes through
 * safeProjectLauncher.
 */
class ProjectListViewModelImpl(
  private val enviromentId: DevEnvironmentId,
  private val projectManager: ProjectManager,
  private val toolManager: ToolManager,
  private val toolStateAggregator: ToolStateAggregator,
  private val remoteStatusAggregator: RemoteProjectStatusAggregator,
  private val settingsManager: SettingsManager,
  coroutineScope: CoroutineScope,
  themeManager: ThemeManager,
  serviceInstances: StateFlow<List<ServiceInstance>>,
  private val projectLogCollector: ProjectLogCollector,
  devcontainersManager: DevcontainersManager,
  private val safeProjectLauncher: SafeProjectLauncher,
  private val i18n: StateFlow<I18n>,
  private val supportsFavorites: Boolean
) :
  ProjectLogCollector by projectLogCollector,
  ProjectListViewModel {
  /**
   * Favourites are stored as raw project id strings, so lookups use ProjectId.value.
   */
  private val favoriteProjects: StateFlow<Set<String>> = settingsManager.settings.mapState { it.favoriteProjects }
  /**
   * Maps a project id string to the instant it was hidden, limited to the Environment scope.
   */
  private val hiddenProjects: StateFlow<Map<String, Instant>> = settingsManager.settings.mapState {
    it.getHiddenProjects(ProjectSettings.HiddenFrom.Environment)
  }
  /**
   * The initial value is built synchronously from current snapshots, with empty statuses, tool
   * descriptions and opening list, so the UI has a state before the suspending combine emits.
   */
  override val state: StateFlow<ProjectListViewState> = coroutineScope.createFromSuspending(
    viewState(
      projectManager.state.value,
      statusPerProject = emptyMap(),
      toolDescriptions = emptyMap(),
      favoriteProjects.value,
      hiddenProjects.value,
      themeManager.isDarkTheme.value,
      serviceInstances.value,
      devcontainersManager.state.value,
      emptyList()
    )
  ) {
    // The order of these nine flows must match the parameter order of viewState, since they are
    // passed positionally through the function reference.
    combineStates(
      projectManager.state,
      remoteStatusAggregator.statusPerProject(enviromentId),
      toolStateAggregator.getTools(enviromentId),
      favoriteProjects,
      hiddenProjects,
      themeManager.isDarkTheme,
      serviceInstances,
      devcontainersManager.state,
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
    isDark: Boolean,
    serviceInstances: List<ServiceInstance>,
    devcontainersState: DevcontainersManager.State,
    currentlyOpening: List<ProjectId>
  ): ProjectListViewState {
    // Lazy, so the index by tool id is only built when an install-and-open or remote-available
    // launch method needs it; associateBy keeps the last description for a repeated toolId.
    val toolDescriptionsByToolId by lazy { toolDescriptions.values.associateBy { it.toolId } }
    // Only checked-out projects are listed, newest modified first; hidden ones come back as null
    // and are dropped by mapNotNull.
    val fileSystemProjects = projectModel.projects.filterIsInstance<CheckedOutProject>()
      .sortedByDescending { it.lastModified }
      .mapNotNull { project ->
        val state = toFileSystemProjectViewState(
          project,
          statusPerProject,
          projectModel.sortedLaunchMethods(project.id),
          projectModel.linkedProjects[project.id]?.mapNotNull { projectModel[it.projectId] }
            .orEmpty(),
          favorites,
          hidden,
          isDark
        )
        // A remote tool's description is shown only when its counterpart is missing, while the
        // install-and-open and remote-available cases show any description found for the tool id.
        val linkedToolDescription = when (val launchMethod = projectModel.preferredLaunchMethod(project.id)) {
          is RemoteToolLaunchMethod -> toolDescriptions[launchMethod.remoteChannelId]
            ?.takeIf { it.counterpartStatus.isMissing }
            ?.toViewState(i18n)
          is AvailableToolInstallAndOpenProject -> toolDescriptionsByToolId[launchMethod.toolId]?.toViewState(i18n)
          is RemoteAvailableToolLaunchMethod -> toolDescriptionsByToolId[launchMethod.toolId]?.toViewState(i18n)
          else -> null
        }
        state?.copy(linkedToolDescription = linkedToolDescription)
      }
    // Each Space service instance becomes a key whose value is the repositories with a matching
    // instance domain; associate keeps the last entry if two instances produce equal view states.
    val spaceProjects = serviceInstances.filterIsInstance<SpaceServiceInstance>().associate { it.toViewState() to projectModel.projects.filterIsInstance<SpaceRepository>().filter { repo ->
      repo.instance == it.domain
    }.map { repo ->
      val launchMethod = projectModel.sortedLaunchMethods(repo.id)
      // Only installed-tool and remote-tool launches name a channel; any other preferred method
      // leaves the repository without a tool description.
      val channelId: ChannelId? = when (val preferred = projectModel.preferredLaunchMethod(repo.id)) {
        is InstalledToolOpenProject -> preferred.channelId
        is RemoteToolLaunchMethod -> preferred.remoteChannelId
        else -> null
      }
      // The description appears only when the tool's counterpart is missing, so an available
      // counterpart shows no hint.
      val linkedToolDescription = channelId?.let { channelId -> toolDescriptions[channelId] }?.takeIf { tool -> tool.counterpartStatus.isMissing }?.toViewState(i18n)
      repo.toSpaceRepositoryViewState(
        projectModel.linkedProjects[repo.id].orEmpty(),
        launchMethod
      ).copy(linkedToolDescription = linkedToolDescription)
    }
    }

    // With supportsFavorites false every project goes to other, even one stored as favourite.
    val (fav, other) = fileSystemProjects.partition { it.favorite && supportsFavorites }

    // Favourites are re-sorted by name, while other projects keep the newest-modified-first order.
    return ProjectListViewState(
      projects = fav.sortedBy { it.name },
      otherProjects = other,
      spaceProjects = spaceProjects,
      devcontainersState = devcontainersState,
      currentlyOpening = currentlyOpening
    )
  }

  /**
   * The settings update reaches state through favoriteProjects, not by editing the list directly.
   */
  override fun markFavorite(id: ProjectId, value: Boolean) =
    settingsManager.updateSettings { settings -> settings.markProjectFavorite(id.value, value) }


  /**
   * Hiding records the project in the Environment scope, and the hiddenProjects flow then removes
   * it from the list.
   */
  override fun markHidden(id: ProjectId, value: Boolean) =
    settingsManager.updateSettings { settings -> settings.markProjectHidden(id.value, value, ProjectSettings.HiddenFrom.Environment) }

  /**
   * Returns null when the project is hidden, otherwise the subtype's base state filled with
   * status, icon, Space link, favourite flag and launch methods.
   */
  private fun CheckedOutProject.toFileSystemProjectViewState(
    statusPerProject: Map<ProjectId, ProjectStatus>,
    sortedLaunchMethods: List<LaunchMethod>,
    linkedProjects: List<Project>,
    favorites: Set<String>,
    hidden: Map<String, Instant>,
    isDark: Boolean
  ): FileSystemProjectViewState? {
    // A hidden project shows up again once it was modified after being hidden.
    val hidden = hidden[id.value]
    // Equal times keep it hidden: hidden at 10:00 with lastModified 10:00 gives null, lastModified
    // 10:01 shows it.
    if (hidden != null && hidden >= lastModified) return null
    // Each subtype builds its own location, avatar and extra actions.
    val baseViewState = when (this) {
      is FileSystemProject -> toFileSystemProjectViewState()
      is FleetWorkspace -> toFileSystemProjectViewState()
      is RemoteProject -> toFileSystemProjectViewState()
    }
    // Missing status falls back to UNKNOWN, and the theme's default icon replaces the avatar only
    // when one exists.
    return baseViewState.copy(
      status = statusPerProject[id] ?: ProjectStatus.UNKNOWN,
      iconData = iconSet.getDefault(isDark)?.let { ProjectImageIconData(it) } ?: baseViewState.iconData,
      isFromSpace = linkedProjects.any { it is SpaceRepository },
      favorite = id.value in favorites,
      launchMethods = sortedLaunchMethods.mapNotNull {
        // Launch methods for which toViewState returns null are dropped, keeping the sorted order
        // of the rest.
        it.toViewState(toolManager)
      }
    )
  }

  /**
   * A local folder can be hidden or opened in the file manager.
   */
  private fun FileSystemProject.toFileSystemProjectViewState(): FileSystemProjectViewState {
    val location = directory.getPresentablePath()
    val iconData = ProjectAvatarIconData(name, location)
    return FileSystemProjectViewState(
      id = id,
      name = name,
      location = location,
      status = ProjectStatus.UNKNOWN,
      iconData = iconData,
      isFromSpace = false,
      favorite = false,
      launchMethods = emptyList(),
      moreActions = listOf(ProjectAction.Hide, ProjectAction.OpenInFileManager(directory)),
      linkedToolDescription = null,
    )
  }

  private fun FleetWorkspace.toFileSystemProjectViewState(): FileSystemProjectViewState {
    // A workspace with several roots shows them joined by commas, for example "a, b".
    val location = paths.joinToString(", ") { it.getPresentablePath() }
    val iconData = ProjectAvatarIconData(name, location)
    return FileSystemProjectViewState(
      id = id,
      name = name,
      location = location,
      status = ProjectStatus.UNKNOWN,
      iconData = iconData,
      isFromSpace = false,
      favorite = false,
      launchMethods = emptyList(),
      moreActions = listOf(ProjectAction.Hide),
      linkedToolDescription = null
    )
  }

  /**
   * A remote project uses its location as given and offers only log collection, without a Hide
   * action.
   */
  private fun RemoteProject.toFileSystemProjectViewState(): FileSystemProjectViewState {
    val iconData = ProjectAvatarIconData(name, location)
    return FileSystemProjectViewState(
      id = id,
      name = name,
      location = location,
      status = ProjectStatus.UNKNOWN,
      iconData = iconData,
      isFromSpace = false,
      favorite = false,
      launchMethods = emptyList(),
      moreActions = listOf(ProjectAction.CollectLogs),
      linkedToolDescription = null
    )
  }

  /**
   * Only installed-tool launch methods whose channel is present in the tool manager are shown;
   * linkedToolDescription is filled in by viewState.
   */
  private fun SpaceRepository.toSpaceRepositoryViewState(
    linkedProjects: Collection<LinkedProject>,
    launchMethods: List<LaunchMethod>
  ): SpaceRepositoryViewState =
    SpaceRepositoryViewState(
      id = id,
      name = name,
      description = spaceProjectName,
      instance = instance,
      hasLinkedCodeCatalog = linkedProjects.any { it is LinkedProject.IsVcsRoot },
      launchMethods = launchMethods.mapNotNull {
        (it as? InstalledToolOpenProject)?.let {
          // The tool manager model is read as a snapshot here rather than combined, so changes to
          // it alone do not rebuild the list.
          toolManager.model.value[it.channelId]?.let { instance ->
            InstalledToolLaunchMethodViewState(
              it.id,
              instance.channel.displayNameWithVersion(instance.tool),
              instance.tool.icon,
              it.channelId
            )
          }
        }
      },
      linkedToolDescription = null
    )

  /**
   * Carries the instance's domain, URL and name into the view state used as a map key.
   */
  private fun SpaceServiceInstance.toViewState() = SpaceInstanceViewState(domain, instanceUrl, name)

  /**
   * Overrides the delegated method with an explicit forward to the same collector.
   */
  override fun collectLogs(projectId: ProjectId) {
    projectLogCollector.collectLogs(projectId)
  }

  /**
   * Read on each access from the launcher and used as the last combined input, so launch progress
   * updates the list.
   */
  override val currentlyOpening: StateFlow<List<ProjectId>>
    get() = safeProjectLauncher.currentlyOpening

  /**
   * Forwards to the launcher, which owns the opening progress.
   */
  override suspend fun launchProject(projectId: ProjectId, launchMethodId: String) {
    safeProjectLauncher.launchProject(projectId, launchMethodId)
  }

  /**
   * The launcher picks the method used when none is chosen.
   */
  override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId) {
    safeProjectLauncher.launchProjectWithDefaultMethod(projectId)
  }

  /**
   * Stores the method choice through the launcher without launching.
   */
  override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: String) {
    safeProjectLauncher.setCustomLaunchMethod(projectId, launchMethodId)
  }
}
