package com.jetbrains.app.daemon.endpoints.workspaces.shared.ws

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The open methods of one workspace, as the daemon streams them for all workspaces. */
@Serializable
data class WorkspaceOpenMethods(
  @SerialName("workspaceId") val workspaceId: String,
  @SerialName("openMethods") val openMethods: List<OpenMethod>,
)

/** The daemon's answer to a request to open a workspace with an open method. */
@Serializable
sealed interface OpenWorkspaceMessage {
  @Serializable
  @SerialName("success")
  data object OpenWorkspaceSuccess : OpenWorkspaceMessage

  @Serializable
  @SerialName("failure")
  data class OpenWorkspaceFailure(@SerialName("message") val message: String? = null) : OpenWorkspaceMessage
}
