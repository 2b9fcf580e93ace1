/*
 * Builds the Recents screen state. It combines the project model, remote project statuses, tool
 * descriptions, projects hidden from Recents, the theme and remote environment names into one
 * state flow, which is split into active and closed projects. The `environments` flow is seeded
 * from the providers' current values and then kept current by the coroutines started in `init`,
 * which call `updateEnvironment`. `recentProjectsState` reads `environments.value` when it is
 * initialized, so it must stay declared after `environments`. Hiding and launching are forwarded
 * to the settings manager and `SafeProjectLauncher`.
 */
package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.CheckedOutProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.preferredLaunchMethod
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.util.getPresentablePath
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.projects.toViewState
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState.Project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

import name.kropp.kotlinx.gettext.I18n

class RecentsViewModelImpl(
  private val projectManager: ProjectManager,
  private val safeProjectLauncher: SafeProjectLauncher,
  private val settingsManager: SettingsManager,
  private val toolManager: ToolManager,
  private val toolStateAggregator: ToolStateAggregator,
  private val i18n: I18n,
  coroutineScope: CoroutineScope,
  uiCoroutineScope: CoroutineScope,
  private val devEnvironmentManager: DevEnvironmentManager,
  themeManager: ThemeManager,
  remoteStatusAggregator: RemoteProjectStatusAggregator,
) : RecentsViewModel {
  /**
   * Display data for one remote environment: the gateway id, the provider's icon and the
   * environment's current name.
   */
  internal data class Environment(
    val id: DevEnvironmentId,
    val icon: ImageData?,
    val name: String,
  )

  /**
   * Maps a project id string to the instant it was hidden from Recents. `viewState` compares that
   * instant with the project's last modification.
   */
  private val hiddenProjects = mapState(settingsManager.settings) {
    it.getHiddenProjects(ProjectSettings.HiddenFrom.Recents)
  }

  /**
   * Snapshot of every provider's environments at construction, keyed like
   * `RemoteProject.environmentId`. A provider whose environment list is null adds nothing, and if
   * two keys are equal, `toMap` keeps the last one.
   */
  internal val environments = MutableStateFlow(
    devEnvironmentManager.providers.value.flatMap { provider ->
      provider.environments.value.orEmpty().map { environment ->
        RemoteProject.EnvironmentId(environment.id.toProjectEnvironmentId()) to Environment(
          environment.id, provider.icon, environment.name.value
        )
      }
    }.toMap()
  )

  init {
    // Keep environment names up to date as providers and their environments change
    uiCoroutineScope.launch {
      // Each provider-list emission starts a coroutine per provider. Each of those starts one
      // coroutine per environment, and that coroutine follows the environment's name. All are
      // launched from the outer coroutine's scope.
      devEnvironmentManager.providers.collectLatest { providers ->
        providers.forEach { provider ->
          launch {
            provider.environments.collectLatest { providerEnvironments ->
              providerEnvironments?.forEach { environment ->
                val environmentId = environment.id.toProjectEnvironmentId()
                launch {
                  // Each new name overwrites that environment's entry, so the combined state is
                  // rebuilt with the current name.
                  environment.name.collectLatest { name ->
                    updateEnvironment(name, environmentId, environment, provider)
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * The second argument is a first state built synchronously from current values, with empty
   * status and tool-description maps. The block supplies the combined flow that follows.
   */
  private val recentProjectsState = createFromSuspending(
    coroutineScope,
    viewState(
      projectManager.state.value,
      statusPerProject = emptyMap(),
      toolDescriptions = emptyMap(),
      hidden = hiddenProjects.value,
      isDark = themeManager.isDarkTheme.value,
      environments = environments.value
    )
  ) {
    // The states are passed to `viewState` by position, so their order must match its parameter
    // order.
    combineStates(
      projectManager.state,
      remoteStatusAggregator.statusPerProject,
      toolStateAggregator.getTools(),
      hiddenProjects,
      themeManager.isDarkTheme,
      environments,
      ::viewState
    )
  }

  override val state: StateFlow<RecentProjectsState>
    get() = recentProjectsState

  // @formatter:off
  private fun viewState(
    projectModel: ProjectManager.Model,
    statusPerProject: Map<ProjectId, ProjectStatus>,
    toolDescriptions: Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>,
    hidden: Map<String, Instant>,
    isDark: Boolean,
    environments: Map<RemoteProject.EnvironmentId, Environment>,
  ) = projectModel.projects.filterIsInstance<CheckedOutProject>()
      .sortedByDescending { it.lastModified }
      .mapNotNull { project ->
        if ((hidden[project.id.value]?.let { it >= project.lastModified } == true)) {
          // A project stays hidden only while the hide instant is at or after its last
          // modification. If it is hidden at time t and modified at t+1, it shows again.
          return@mapNotNull null
        }

        // Only a remote project whose environment id is in the map gets an environment. Any other
        // project gets null.
        val environment = when (project) {
          is RemoteProject -> environments[project.environmentId]
          else -> null
        }
        // Projects without a resolved environment look up tool descriptions under the local
        // environment id.
        val environmentId = environment?.id ?: DevEnvironmentId.local

        val path = when (project) {
          is FileSystemProject -> getPresentablePath(project.path)
          is RemoteProject -> project.location
          is FleetWorkspace -> project.paths.joinToString()
        }
        val sortedLaunchMethods = projectModel.sortedLaunchMethods(project.id)
        // Open in file manager is offered only for file-system projects with a directory. Go to
        // environment is offered only when an environment was resolved, and Hide is always last.
        val actions = listOfNotNull(
          (project as? FileSystemProject)?.directory?.let(Project.Action::OpenInFileManager),
          environment?.let { Project.Action.GoToEnvironment(it.id, it.name) },
          Project.Action.Hide
        )
        // A project with no reported status counts as UNKNOWN. Its `active` flag later decides
        // whether it goes into the active list or the closed list.
        val status = statusPerProject[project.id] ?: ProjectStatus.UNKNOWN
        // Uses the theme's default image when the icon set has one, and otherwise an avatar built
        // from the name and the displayed path.
        val icon = project.iconSet.getDefault(isDark)?.let(::ProjectImageIconData)
          ?: ProjectAvatarIconData(project.name, path)
        // Lazy, so the filtering runs only when the preferred method is one of the available-tool
        // kinds. If two descriptions share a tool id, `associateBy` keeps the last.
        val toolDescriptionsByToolId by lazy {
          toolDescriptions.filterKeys { it.first == environmentId }.values.associateBy { it.toolId }
        }
        Project(
          id = project.id,
          name = project.name,
          location = path,
          environmentName = environment?.name,
          environmentIcon = environment?.icon,
          icon = icon,
          status = status,
          active = status.active,
          actions = actions,
          launchMethods = sortedLaunchMethods.mapNotNull { launchMethod ->
            launchMethod.toViewState(toolManager)
          },
          toolDescription = preferredLaunchMethod(projectModel, project.id)
            ?.run {
              // A remote tool description is kept only when its counterpart is reported missing.
              // Available-tool methods look up a description by tool id, and any other method
              // gives no description.
              val description = when (this) {
                is RemoteToolLaunchMethod -> toolDescriptions[environmentId to remoteChannelId]
                  ?.takeIf { it.counterpartStatus.isMissing() }
                is AvailableToolInstallAndOpenProject -> toolDescriptionsByToolId[toolId]
                is RemoteAvailableToolLaunchMethod -> toolDescriptionsByToolId[toolId]
                else -> null
              }
              // With no matching description, `toolDescription` is null.
              description?.toViewState(SingleStateFlow(i18n))
            }
        )
      }.partition { project ->
        project.active
      }.let { (active, closed) ->
        RecentProjectsState(
          active,
          closed
        )
      }
  // @formatter:on

  override fun markHidden(id: ProjectId, value: Boolean) {
    // Stores the hidden flag in settings. `hiddenProjects` then emits, and the recents state is
    // rebuilt from that.
    settingsManager.updateSettings { it.markProjectHidden(id.value, value, ProjectSettings.HiddenFrom.Recents) }
  }

  /**
   * Launching and launch-method changes are delegated to `SafeProjectLauncher`, which also reports
   * the projects currently opening.
   */
  override val currentlyOpening: StateFlow<List<ProjectId>>
    get() = safeProjectLauncher.currentlyOpening

  override suspend fun launchProject(projectId: ProjectId, launchMethodId: String) {
    safeProjectLauncher.launchProject(projectId, launchMethodId)
  }

  override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId) {
    safeProjectLauncher.launchProjectWithDefaultMethod(projectId)
  }

  override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: String) {
    safeProjectLauncher.setCustomLaunchMethod(projectId, launchMethodId)
  }
}
