package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.blurTokens
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * The messages the instances exchange over the IPC socket, one per connection and direction, as
 * JSON. [pid] is the sender's process.
 */
@Serializable
sealed class IpcRequest {
  abstract val pid: Long

  /** The form sent over the socket. */
  val message: String
    get() = Json.encodeToString(serializer(), this)

  /** The form for the log: no token of the command line. */
  open val blurredMessage: String
    get() = message

  @Serializable
  @SerialName("healthcheck")
  data class HealthcheckRequest(override val pid: Long) : IpcRequest() {
    /** The main instance's answer, carrying its own [pid]. */
    fun getResponse(pid: Long): HealthcheckResponse = HealthcheckResponse(pid)
  }

  @Serializable
  @SerialName("healthcheck-response")
  data class HealthcheckResponse(override val pid: Long) : IpcRequest()

  /** A secondary instance's command line for the main instance to run. */
  @Serializable
  @SerialName("cli")
  data class SecondaryCliRequest(val isAgent: Boolean, val args: List<String>, override val pid: Long) : IpcRequest() {
    override val blurredMessage: String
      get() = "cli request from pid $pid (agent: $isAgent): ${args.toTypedArray().blurTokens()}"
  }

  companion object {
    fun parseMessage(message: String): IpcRequest =
      try {
        Json.decodeFromString(serializer(), message)
      } catch (e: SerializationException) {
        throw IpcRequestParseException("Not an IPC message (${message.length} characters): ${e.message}")
      } catch (e: IllegalArgumentException) {
        throw IpcRequestParseException("Not an IPC message (${message.length} characters): ${e.message}")
      }
  }
}
