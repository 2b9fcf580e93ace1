/*
 * Opens non-remote projects by launch method and project type. An installed-tool request launches
 * a filesystem project on its path, or a VCS repository through a checkout URL that embeds its
 * clone URL. An install-and-open request always throws. Both launch paths look up the channel in
 * the tool manager's current model to get the tool id.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import okio.FileSystem

/**
 * Launches projects that are not remote. Knows about:
 * - local projects OR git repositories (with an installed tool)
 * - launch methods with InstalledToolOpenProject
 *
 * A request to open with a tool that is only available, not installed, fails with [ToolNotInstalledException].
 */
internal class LocalProjectLauncher(
  private val toolLaunchManager: ToolLaunchManager,
  private val toolManager: ToolManager,
  private val availableTools: AvailableToolsFacade,
  private val fileSystem: FileSystem
) : ProjectLauncher {

  /**
   * Rejects only RemoteProject; launch quietly ignores any other type that is neither
   * FileSystemProject nor VcsRepository.
   */
  override fun canLaunch(project: Project) = project !is RemoteProject

  override suspend fun launch(project: Project, launchMethod: LaunchMethod) {
    // For the exception message, prefers the latest stable build's tool and version names and
    // falls back to the raw tool id when no build matches.
    when (launchMethod) {
      is InstalledToolOpenProject -> when (project) {
        is FileSystemProject -> openWithInstalled(project, launchMethod)
        is VcsRepository -> cloneWithInstalled(project, launchMethod)
        else -> return
      }
      is AvailableToolInstallAndOpenProject -> throw ToolNotInstalledException(
        availableTools.builds.queryBuildOrNull(BuildPredicate.latestStable(launchMethod.toolId))
          ?.run { "${tool.name} ${version.name}" }
          ?: launchMethod.toolId.value
      )
      else -> return
    }
  }

  private suspend fun openWithInstalled(project: FileSystemProject, installedToolOpenProject: InstalledToolOpenProject) {
    // Checks the path first, so a missing path throws before the channel lookup or any launch.
    if (!fileSystem.exists(project.path)) throw ProjectPathDoesNotExistException(project.id, project.path)

    // getValue throws NoSuchElementException when the model has no entry for this channel id.
    val channel = toolManager.model.value.getValue(installedToolOpenProject.channelId)

    toolLaunchManager.launchTool(installedToolOpenProject.channelId, channel.tool.toolId, project.path.toString())
  }

  private suspend fun cloneWithInstalled(project: VcsRepository, installedToolOpenProject: InstalledToolOpenProject) {
    val channel = toolManager.model.value.getValue(installedToolOpenProject.channelId)

    toolLaunchManager.launchTool(
      installedToolOpenProject.channelId,
      channel.tool.toolId,
      "jetbrains://idea/checkout/git?checkout.repo=${project.cloneUrl}&idea.required.plugins.id=Git4Idea"
    )
  }
}
