/*
 * Answers whether Fleet builds exist locally or in the available-tools catalog, finds in-progress
 * builds, and trims older auto-installed builds. Each call reads the tool manager's current model
 * snapshot afresh.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolOrNull

class FleetManager(
  private val toolManager: ToolManager,
  private val availableTools: AvailableToolsFacade,
  private val buildsNumberToSave: Int = 5,
) {
  /**
   * The remote query runs only when no local Fleet build is found.
   */
  suspend fun isAnyBuildExists(): Boolean = isAnyLocalBuildExists() || isAnyRemoteBuildExists()

  fun isAnyLocalBuildExists(): Boolean =
    toolManager.model.value.entries.any { it.value.tool.toolId == WellKnownApplications.fleet }

  /**
   * A missing tool or null versions list yields false.
   */
  suspend fun isAnyRemoteBuildExists(): Boolean =
    availableTools
      .tools
      .queryToolOrNull(ToolPredicate.ByToolId(WellKnownApplications.fleet))
      ?.versions
      ?.isNotEmpty() ?: false

  /**
   * Returns the model key of the first matching Fleet build whose state is not Idle, or null.
   */
  fun getInstalling(buildNumber: BuildNumber) =
    toolManager.model.value.firstNotNullOfOrNull {
      val toolState = it.value
      val installedItem = toolState.tool

      if (
        installedItem.toolId == WellKnownApplications.fleet &&
        installedItem.buildNumber == buildNumber &&
        toolState !is ChannelState.Idle
      ) {
        it.key
      } else null
    }

  // Keeps the newest automatically installed builds and uninstalls the rest.
  fun removeOldBuilds(ignoredBuildNumber: BuildNumber?) =
    toolManager.model.value
      .filter {
        // The ignored build neither takes a kept slot nor gets removed; with seven matches and the
        // default 5, the two lowest build numbers are uninstalled.
        it.value.tool.toolId == WellKnownApplications.fleet &&
          it.value.channel.history.source == InstallSource.InstalledAutomatically &&
          it.value.tool.buildNumber != ignoredBuildNumber
      }
      .map { it.key to it.value.tool.buildNumber }
      .sortedByDescending { it.second }
      .drop(buildsNumberToSave)
      .forEach { toolManager.uninstall(it.first) }
}
