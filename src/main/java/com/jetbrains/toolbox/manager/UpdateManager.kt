package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Decides whether a newer build of the app itself is available, and installs it.
 */
interface UpdateManager : CoroutineScope {
  val status: StateFlow<UpdateInfo>

  /** Installs the chosen update; [automaticUpdate] tells whether the user asked for it. */
  suspend fun update(automaticUpdate: Boolean)

  fun hasUpdate(): Boolean

  /** Makes [toolBuild] the update to install next. */
  fun updateTo(toolBuild: ToolBuild)
}
