package com.jetbrains.toolbox.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where the agent listens, as it publishes it in its connection details.
 */
@Serializable
sealed interface ListenOn {
  /**
   * The address for messages and logs.
   */
  val presentableAddress: String

  @Serializable
  @SerialName("tcp")
  data class Tcp(val address: String, val port: Int) : ListenOn {
    override val presentableAddress: String get() = "tcp://$address:$port"
  }

  @Serializable
  @SerialName("uds")
  data class Uds(val path: String) : ListenOn {
    override val presentableAddress: String get() = "unix://$path"
  }

  @Serializable
  @SerialName("udp")
  data class Udp(val address: String, val port: Int) : ListenOn {
    override val presentableAddress: String get() = "udp://$address:$port"
  }
}
