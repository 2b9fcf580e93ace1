// Stand-in for the remote-development thin-client link protocol: the JSON messages exchanged with a
// running thin client over the local websocket.
package com.intellij.remoteDev.thinClientLink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a thin client tells the program. */
@Serializable
sealed class ClientToGtwMessage {
  @Serializable @SerialName("Ping")
  data object Ping : ClientToGtwMessage()

  @Serializable @SerialName("ClientAsksLogs")
  data object ClientAsksLogs : ClientToGtwMessage()

  @Serializable @SerialName("ClientClosing")
  data object ClientClosing : ClientToGtwMessage()

  @Serializable @SerialName("ClientRestart")
  data object ClientRestart : ClientToGtwMessage()

  @Serializable @SerialName("ClientSelfRestart")
  data object ClientSelfRestart : ClientToGtwMessage()

  @Serializable @SerialName("ProjectOpenFailed")
  data class ProjectOpenFailed(val exitCode: Int) : ClientToGtwMessage()

  /** What the client can do; [clientPid] is its process id, 0 or less when it sent none. */
  @Serializable @SerialName("ClientCapabilities")
  data class ClientCapabilities(val supportsFocusRequest: Boolean, val clientPid: Long = 0) : ClientToGtwMessage()
}

/** What the program tells a thin client. */
@Serializable
sealed class GtwToClientMessage {
  @Serializable @SerialName("UpdateLink")
  data class UpdateLink(val link: String, val reconnectIfConnected: Boolean) : GtwToClientMessage()

  @Serializable @SerialName("GatewayClose")
  data object GatewayClose : GtwToClientMessage()

  @Serializable @SerialName("GatewayLogs")
  data class GatewayLogs(val path: String) : GtwToClientMessage()

  @Serializable @SerialName("RestartReady")
  data object RestartReady : GtwToClientMessage()

  @Serializable @SerialName("GatewayReconnecting")
  data object GatewayReconnecting : GtwToClientMessage()

  @Serializable @SerialName("RequestWindowFocus")
  data object RequestWindowFocus : GtwToClientMessage()

  @Serializable @SerialName("GatewayCapabilities")
  data class GatewayCapabilities(val supportsFocusRequest: Boolean) : GtwToClientMessage()
}
