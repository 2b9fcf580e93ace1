package com.intellij.station.comms.common.discovery

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A message on the discovery websocket: an IDE introduces itself with [IdeHello] and then reports
 * its [IdeStatus] from time to time.
 */
@Serializable
sealed interface DiscoveryMessage

/**
 * The first message of an IDE: who it is, where its own station socket is, which endpoints it
 * serves there, and the id it will send with its requests.
 */
@Serializable
@SerialName("hello")
data class IdeHello(
  val connectionId: String,
  val pid: Long,
  val productCode: String,
  val toolVersion: String,
  val stationCommunicationAddress: String,
  val installationDirectory: String? = null,
  val supportedEndpoints: List<String> = emptyList(),
) : DiscoveryMessage

/**
 * The state of a running IDE; the next status comes within [untilNextStatusMS] milliseconds.
 */
@Serializable
@SerialName("status")
data class IdeStatus(
  val untilNextStatusMS: Long,
  val isUiThreadResponsive: Boolean,
  val openProjects: List<OpenProject> = emptyList(),
  val intellijRemoteDevStatus: RemoteDevStatus? = null,
) : DiscoveryMessage {
  @Serializable
  data class OpenProject(val name: String?, val path: String?)

  /**
   * Set when the IDE runs as a remote development backend.
   */
  @Serializable
  data class RemoteDevStatus(
    val joinLink: String,
    val isControllerConnected: Boolean,
    val secondsSinceLastControllerActivity: Long,
    val backgroundTasksRunning: Boolean,
  )
}

object DiscoveryMetaInfo : KotlinServiceMetaInfo<DiscoveryMessage, DiscoveryMessage>(DiscoveryMessage.serializer(), DiscoveryMessage.serializer()) {
  override val endpoint: String
    get() = "/discovery/v1"
}
