package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * The status a running IntelliJ-based IDE reports about itself.
 */
@Serializable
data class IntelliJStatusJsonDto(
  val appMode: IntelliJAppModeDto,
  val joinLink: String?,
  val isUserPresent: Boolean,
  val secondSinceLastUserActivity: Long,
  val isBackgroundTaskRunning: Boolean,
  val isModalDialogOpen: Boolean,
  val isUiThreadResponsive: Boolean,
  val pid: Long,
  val openProjects: List<IntelliJStatusProjectDto>,
)
