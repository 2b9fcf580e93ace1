package com.jetbrains.toolbox.intellij

import kotlinx.serialization.Serializable

/**
 * The status a running IntelliJ-based IDE reports about itself on its local "status" endpoint.
 */
@Serializable
data class IntelliJStatusJson(
  val appMode: IntelliJAppMode,
  val joinLink: String?,
  val isUserPresent: Boolean,
  val secondSinceLastUserActivity: Long,
  val isBackgroundTaskRunning: Boolean,
  val isModalDialogOpen: Boolean,
  val isUiThreadResponsive: Boolean,
  val pid: Long,
  val openProjects: List<OpenProject>,
) {
  @Serializable
  enum class IntelliJAppMode {
    Default,
    RemoteDev,
  }

  /** A project open in the IDE. */
  @Serializable
  data class OpenProject(
    val name: String,
    val path: String,
  )
}
