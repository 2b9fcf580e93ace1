/*
 * Backs the confirmation step for installing one tool build: the view reads the name, version,
 * icon and download size, and the user's choice calls install or cancel. Both calls first drop a
 * FeedjetItem modal from the shared UI state. Then install hands Toolbox's own builds to the
 * update manager and every other tool to the tool manager.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.manager.UpdateManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class InstallToolViewModel(
  private val toolBuild: ToolBuild,
  private val uiGlobalState: UIGlobalState,
  private val updateManager: UpdateManager,
  private val toolManager: ToolManager,
) {
  /**
   * Read once at construction, unlike the getters below, which read the build on each access.
   */
  val downloadSize: Long = toolBuild.build.downloadSize

  val toolName: String
    get() = toolBuild.tool.name

  val toolVersion: String
    get() = toolBuild.version.name

  val icon: ImageData?
    get() = toolBuild.version.icon


  fun install() {
    Logger.info("Accepted installation of $toolBuild")

    resetGlobalState()

    if (toolBuild.tool.applicationType == WellKnownApplications.toolbox) {
      updateManager.updateTo(toolBuild)
    } else {
      toolManager.install(toolBuild)
    }
  }

  fun cancel() {
    resetGlobalState()
  }

  private fun resetGlobalState() {
    // The atomic update only clears the FeedjetItem modal; any other state, such as a different
    // modal opened in the meantime, is kept.
    uiGlobalState.state.update {
      if (it is UIModalState.FeedjetItem) {
        UIModalState.Normal
      } else {
        it
      }
    }
  }
}
