package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.blurTokens
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The messages the instances exchange over the socket, one JSON object per connection and
 * direction; each carries the pid of its sender.
 */
@Serializable
sealed class IpcRequest {
  abstract val pid: Long

  /** The message as sent. */
  val message: String
    get() = json.encodeToString(serializer(), this)

  /** The message for the log: command-line tokens masked. */
  open val blurredMessage: String
    get() = message

  /** "Are you there?", from a secondary instance or from the main instance's own self-check. */
  @Serializable
  @SerialName("healthcheck")
  data class HealthcheckRequest(override val pid: Long) : IpcRequest() {
    fun getResponse(pid: Long): HealthcheckResponse = HealthcheckResponse(pid)
  }

  /** The main instance's answer to a [HealthcheckRequest]: its pid. */
  @Serializable
  @SerialName("healthcheck-response")
  data class HealthcheckResponse(override val pid: Long) : IpcRequest()

  /** A secondary instance's command line, for the main instance to handle. */
  @Serializable
  @SerialName("cli")
  data class SecondaryCliRequest(val isAgent: Boolean, val args: List<String>, override val pid: Long) : IpcRequest() {
    override val blurredMessage: String
      get() = "SecondaryCliRequest(isAgent=$isAgent, args=${args.toTypedArray().blurTokens()}, pid=$pid)"
  }

  companion object {
    private val json = Json { classDiscriminator = "type" }

    fun parseMessage(message: String): IpcRequest =
      try {
        json.decodeFromString(serializer(), message)
      } catch (e: Exception) {
        throw IpcRequestParseException("Failed to parse the IPC message: $message", e)
      }
  }
}
