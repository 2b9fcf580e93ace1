package com.intellij.station.comms.common.recents

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What an IDE asks of the remote projects it lists among its recent projects: open one (or stop
 * opening it), hide one, or run one of the actions offered for it. Projects are named by their id.
 */
@Serializable
sealed interface RecentProjectsRequest {
  @Serializable
  @SerialName("open")
  data class OpenProjectRequest(val id: String) : RecentProjectsRequest

  @Serializable
  @SerialName("cancelOpen")
  data class CancelOpenProjectRequest(val id: String) : RecentProjectsRequest

  @Serializable
  @SerialName("hide")
  data class HideRequest(val id: String) : RecentProjectsRequest

  @Serializable
  @SerialName("performAction")
  data class PerformActionForRecentProject(val projectId: String, val actionId: String) : RecentProjectsRequest
}

/**
 * The remote projects, sent whenever the list changes, and the progress of each open request.
 */
@Serializable
sealed interface RecentProjectsResponse {
  /** An action the IDE may offer for a project; [SEPARATOR_ACTION] separates groups of them. */
  @Serializable
  data class Action(val id: String, val text: String)

  /** What the IDE needs to share the environment's connection with the tool it opens. */
  @Serializable
  data class ConnectionData(val pluginId: String, val environmentId: String, val targetIde: String)

  /** A project's or provider's icon for the light and the dark theme, each as a data: URI. */
  @Serializable
  data class Icon(val light: String?, val dark: String?)

  @Serializable
  data class EnvironmentErrorData(val message: String, val details: String?)

  /** The state of the environment's agent, as far as the host of the project goes. */
  @Serializable
  enum class HostStatus { NoAgent, Disconnected, Connecting, Connected, Error }

  @Serializable
  data class RecentProject(
    val id: String,
    val name: String,
    val location: String,
    val environmentProviderTitle: String?,
    val environmentDisplayName: String?,
    val environmentErrorData: EnvironmentErrorData?,
    val environmentStatus: String?,
    val icon: Icon?,
    val providerIcon: Icon?,
    val lastOpenedTimestamp: Long?,
    val connectionSharingServiceModel: ConnectionData?,
    val isOpened: Boolean,
    val hostStatus: HostStatus?,
    val actions: List<Action>,
  )

  @Serializable
  @SerialName("recentProjects")
  data class RecentProjects(val projects: List<RecentProject>) : RecentProjectsResponse

  @Serializable
  @SerialName("openInProgress")
  data class OpenProjectInProgress(val id: String) : RecentProjectsResponse

  @Serializable
  @SerialName("openSucceeded")
  data class OpenProjectSucceeded(val id: String) : RecentProjectsResponse

  @Serializable
  @SerialName("openError")
  data class OpenProjectError(
    val id: String,
    val message: String,
    val reason: String,
    val actions: List<Action> = emptyList(),
  ) : RecentProjectsResponse

  companion object {
    val SEPARATOR_ACTION: Action = Action("separator", "")
  }
}

object RecentProjectsMetaInfo : KotlinServiceMetaInfo<RecentProjectsRequest, RecentProjectsResponse>(RecentProjectsRequest.serializer(), RecentProjectsResponse.serializer()) {
  override val endpoint: String
    get() = "/ide/recents/v1"
}
