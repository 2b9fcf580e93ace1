package com.jetbrains.toolbox.viewmodel.selfUpdate

import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

/**
 * The Toolbox App's own update, as its screens show and start it.
 */
interface SelfUpdateViewModel {
  val state: StateFlow<SelfUpdateViewState>

  /**
   * The release notes of the running build, or null when there are none.
   */
  suspend fun getWhatsNewInCurrentBuild(): WhatsNew?

  /**
   * Starts the update. A downloaded update is installed (which restarts the app) only when nothing
   * blocks a restart, or with [force].
   */
  fun update(force: Boolean = false): UpdateResult

  /**
   * Sets the quality of the builds the app updates to.
   */
  fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption)

  enum class UpdateResult {
    /** There is no update to start. */
    NoUpdateAvailable,
    /** The update is already being downloaded or installed. */
    AlreadyRunning,
    /** Active connections or busy tools keep the app from restarting; ask before forcing it. */
    HasBlockers,
    /** The update has started. */
    Started,
  }
}
