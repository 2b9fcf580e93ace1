/*
 * Builds the Recents screen state, which lists checked-out projects split into open and closed
 * lists, each with a location, an environment name and icon, actions, launch methods and an
 * optional tool description. A map of remote environments lives in a mutable state flow. It is
 * seeded from the providers at construction, then kept current by coroutines in uiCoroutineScope
 * that watch the provider list, each provider's environments and each environment's name. The
 * public state combines the project model, remote statuses, tool descriptions, the Recents
 * hidden-projects setting and that environment map, and reruns viewState on any change. Hiding
 * writes to settings and comes back through hiddenProjects, while launching and the
 * currently-opening list are handed to SafeProjectLauncher.
 */
package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.jbclient.isOpened
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.project.AirWorkspace
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.CheckedOutProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.preferredLaunchMethod
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.util.getPresentablePath
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.projects.toViewState

import kotlin.time.Instant
import kotlinx.datetime.toStdlibInstant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * coroutineScope hosts the combined state flow, and uiCoroutineScope runs the environment-tracking
 * collectors started in init.
 */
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
  remoteStatusAggregator: RemoteProjectStatusAggregator,
) : RecentsViewModel {

  /**
   * Value in the environment map, keyed by the project-side environment id; the DevEnvironmentId
   * is kept so the GoToEnvironment action and the tool-description lookup can use it.
   */
  data class Environment(
    val id: DevEnvironmentId,
    val icon: Image?,
    val name: String,
  )

  /**
   * Maps project id strings to the time each was hidden from Recents only, and follows every
   * settings change.
   */
  private val hiddenProjects: StateFlow<Map<String, Instant>> = settingsManager.settings.mapState { it.getHiddenProjects(ProjectSettings.HiddenFrom.Recents) }

  /**
   * Seeded synchronously from the providers' current values, so the initial state below can
   * already resolve remote projects' environments before the collectors in init run.
   */
  private val environments = MutableStateFlow(
    buildMap {
      // Only current .value snapshots are read here, and a provider whose environments are null
      // adds nothing.
      devEnvironmentManager.providers.value.forEach { provider ->
        provider.environments.value?.forEach { environment ->
          val id = environment.id
          // Environments that map to the same project environment id collapse into one entry, and
          // the later put wins.
          put(
            id.toProjectEnvironmentId(),
            Environment(
              id = id,
              icon = provider.icon?.image,
              name = environment.name.value,
            )
          )
        }
      }
    }
  )

  init {
    // Keeps the environment entries in sync with the providers' environments and their names
    uiCoroutineScope.launch {
      // collectLatest with coroutineScope cancels every per-provider and per-environment collector
      // whenever the provider list changes, and restarts them for the new list.
      devEnvironmentManager.providers.collectLatest { providers ->
        val liveIds = providers.flatMap { p -> p.environments.value?.map { it.id.toProjectEnvironmentId() }.orEmpty() }.toSet()
        // Removes entries for environments that no provider lists any more; without this,
        // environments that disappear would keep showing on remote projects.
        environments.update { current -> current.filterKeys { it in liveIds } }
        coroutineScope {
          providers.forEach { provider ->
            launch {
              // The liveIds below are rebuilt from the .value of every provider in the captured
              // list, not just this one, so one provider's update also prunes others' stale
              // entries.
              provider.environments.collectLatest { devEnvironments ->
                val liveIds = providers.flatMap { p -> p.environments.value?.map { it.id.toProjectEnvironmentId() }.orEmpty() }.toSet()
                // Needed as well as the outer pruning, because a provider can drop environments
                // while the provider list itself stays the same.
                environments.update { current -> current.filterKeys { it in liveIds } }
                coroutineScope {
                  // A null environment list launches no name collectors, so this provider then
                  // contributes no entries.
                  devEnvironments?.forEach { environment ->
                    val environmentId = environment.id.toProjectEnvironmentId()
                    // One coroutine per environment, so every name flow is collected at the same
                    // time and each rename replaces that environment's entry by id.
                    launch {
                      // Every emitted name rewrites the whole entry and reads provider.icon again
                      // at that moment, which can also re-add an entry that a pruning step removed
                      // earlier.
                      environment.name.collectLatest { name ->
                        environments.update { current ->
                          current + (environmentId to Environment(
                            id = environment.id,
                            icon = provider.icon?.image,
                            name = name,
                          ))
                        }
                      }
                    }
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
   * The default runs viewState at once with empty statuses and tool descriptions, so the first
   * state already has sorted, hidden-filtered projects and the seeded environment names before the
   * suspending block supplies combined values.
   */
  override val state: StateFlow<RecentProjectsState> = coroutineScope.createFromSuspending(
    defaultValue = viewState(projectManager.state.value, emptyMap(), emptyMap(), hiddenProjects.value, environments.value),
  ) {
    // A change in any of the five inputs recomputes the whole state from the latest value of each.
    combineStates(projectManager.state, remoteStatusAggregator.statusPerProject, toolStateAggregator.getTools(), hiddenProjects, environments) { pm, statusPerProject, descriptions, hidden, environments ->
      viewState(
        projectModel = pm,
        statusPerProject = statusPerProject,
        toolDescriptions = descriptions,
        hidden = hidden,
        environments = environments
      )
    }
  }


  /**
   * Maps one snapshot of the inputs to the two lists and is used for both the default and every
   * combined update; only CheckedOutProject entries of the model are shown, and any other project
   * kinds are dropped.
   */
  private fun viewState(
    projectModel: ProjectManager.Model,
    statusPerProject: Map<ProjectId, ProjectStatus>,
    toolDescriptions: Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>,
    hidden: Map<String, Instant>,
    environments: Map<RemoteProject.EnvironmentId, Environment>
  ): RecentProjectsState {
    // Sorted by last access, newest first; partition keeps that order inside both the open and the
    // recent lists.
    val newState = projectModel.projects.filterIsInstance<CheckedOutProject>().sortedByDescending { it.lastModified }.mapNotNull { project ->
      val hiddenAt = hidden[project.id.value]
      // A project stays hidden only while its hide time is at or after lastModified; a project
      // modified after hiding shows up again.
      if (hiddenAt != null && hiddenAt >= project.lastModified.toStdlibInstant()) return@mapNotNull null
      // A remote project whose environment is not yet in the map gets null here, so it shows no
      // environment name or icon and gets no GoToEnvironment action.
      val environment = when (project) {
        is RemoteProject -> environments[project.environmentId]
        else -> null
      }
      // Falls back to Local for non-remote projects and for remote ones whose environment is not
      // known yet; this picks which tool descriptions apply.
      val environmentId = environment?.id ?: DevEnvironmentId.local

      // Covers each listed project kind; an AirWorkspace with paths a and b shows "a, b", since
      // joinToString separates with a comma and a space.
      val location = when (project) {
        is FileSystemProject -> getPresentablePath(project.path.toFile())
        is RemoteProject -> project.location
        is AirWorkspace -> project.paths.joinToString()
      }

      // Launch methods keep the model's sorted order, and any that toViewState maps to null are
      // left out.
      val methods = projectModel.sortedLaunchMethods(project.id)
      // Projects with no reported status count as UNKNOWN, and status.active decides which list
      // they go to.
      val status = statusPerProject[project.id] ?: ProjectStatus.UNKNOWN
      // An EMPTY icon set counts as no icon, so the avatar built from name and location is used
      // instead.
      val icon = project.iconSet.takeIf { it != IconSet.EMPTY }
      // Hide is always offered, OpenInFileManager only for file-system projects with a directory,
      // and GoToEnvironment only when the environment was found. The tool description follows the
      // preferred launch method. A remote tool method looks up its exact environment and channel
      // pair and keeps the result only when the counterpart is missing. Install-and-open methods
      // use the lazy per-tool map, which is built only on first use, filtered to the chosen
      // environment, and keeps the last description for each toolId.
      val viewProject = RecentProjectsState.Project(
        projectId = project.id,
        name = project.name,
        location = location,
        deleted = project.deleted,
        environmentName = environment?.name,
        environmentIcon = environment?.icon,
        iconData = icon?.getDefault(false)?.let { ProjectImageIconData(it) } ?: ProjectAvatarIconData(name = project.name, avatarSeed = location),
        status = status,
        active = status.isOpened(),
        actions = listOfNotNull(
          (project as? FileSystemProject)?.directory?.let { RecentProjectsState.Project.Action.OpenInFileManager(it) },
          environment?.let { RecentProjectsState.Project.Action.GoToEnvironment(it.id, it.name) },
          RecentProjectsState.Project.Action.Hide,
        ),
        launchMethods = methods.mapNotNull { it.toViewState(toolManager) },
        toolDescription = lazy { toolDescriptions.filterKeys { it.first == environmentId }.values.associateBy { it.toolId } }.let { toolDescriptionsByToolId ->
          projectModel.preferredLaunchMethod(project.id)?.let { method ->
            when (method) {
              is RemoteToolLaunchMethod -> toolDescriptions[environmentId to method.remoteChannelId]?.takeIf { it.counterpartStatus.isMissing }
              is AvailableToolInstallAndOpenProject -> toolDescriptionsByToolId.value[method.toolId]
              is RemoteAvailableToolLaunchMethod -> toolDescriptionsByToolId.value[method.toolId]
              else -> null
            }.let { desc ->
              desc?.toViewState(SingleStateFlow(i18n))
            }
          }
        },
      )
      viewProject
    }.partition { it.active }

    // first holds projects whose status counts as opened and second holds the rest, both still
    // newest first.
    return RecentProjectsState(
      active = newState.first,
      closed = newState.second,
    )
  }

  /**
   * Passing false clears the hide. State is not touched here, because the settings change reaches
   * it through hiddenProjects and the combined flow.
   */
  override fun markHidden(id: ProjectId, value: Boolean) {
    // Keyed by the project id string, the same key the hidden lookup in viewState uses.
    settingsManager.updateSettings { it.markProjectHidden(id.value, value, ProjectSettings.HiddenFrom.Recents) }
  }

  /**
   * These members pass straight through to SafeProjectLauncher and add no logic; currentlyOpening
   * is read again on each access through the getter.
   */
  override val currentlyOpening: StateFlow<List<ProjectId>> get() = safeProjectLauncher.currentlyOpening
  override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): SafeProjectLauncher.Result = safeProjectLauncher.launchProjectWithDefaultMethod(projectId)
  override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: LaunchMethodId) = safeProjectLauncher.setCustomLaunchMethod(projectId, launchMethodId)
  override suspend fun launchProject(projectId: ProjectId, launchMethodId: LaunchMethodId) = safeProjectLauncher.launchProject(projectId, launchMethodId)
}
