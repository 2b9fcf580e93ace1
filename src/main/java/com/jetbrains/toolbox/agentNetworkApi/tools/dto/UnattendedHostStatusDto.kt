/*
 * Serializable status record whose links may be absent and whose project list defaults to null, so
 * a payload without that field still decodes.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * The status a remote IDE backend reports about itself.
 */
@Serializable
data class UnattendedHostStatusDto(
  val appPid: Long,
  val appVersion: String,
  val runtimeVersion: String,
  val unattendedMode: Boolean,
  val backendUnresponsive: Boolean,
  val modalDialogIsOpened: Boolean,
  val idePath: String,
  val joinLink: String?,
  val httpLink: String?,
  val gatewayLink: String?,
  val projects: List<ProjectDto>? = null,
) {
  /**
   * Per-project state, including controller connection and activity age in seconds.
   */
  @Serializable
  data class ProjectDto(
    val projectName: String,
    val projectPath: String,
    val controllerConnected: Boolean,
    val secondsSinceLastControllerActivity: Long,
    val backgroundTasksRunning: Boolean,
  )
}
