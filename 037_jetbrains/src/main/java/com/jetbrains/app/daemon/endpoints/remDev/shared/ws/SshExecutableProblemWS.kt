/*
 * Models the kinds of problem with an SSH executable as a closed set of serializable cases, each
 * tagged with a serial name, while the interface as a whole is encoded through
 * SshExecutableProblemWSSerializer instead of the default sealed-class serializer.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(SshExecutableProblemWSSerializer::class)
sealed interface SshExecutableProblemWS {
  @Serializable
  @SerialName("generic")
  data class Generic(val message: String?) : SshExecutableProblemWS

  @Serializable
  @SerialName("fileNotFound")
  data object FileNotFound : SshExecutableProblemWS

  @Serializable
  @SerialName("failureExitCode")
  data class FailureExitCode(val exitCode: Int) : SshExecutableProblemWS

  @Serializable
  @SerialName("unexpectedOutput")
  data object UnexpectedOutput : SshExecutableProblemWS

  /**
   * Carries a whole JSON object as its payload and is encoded by its own serializer rather than a
   * generated one.
   */
  @Serializable(SshExecutableProblemWSUnknownSerializer::class)
  @SerialName("unknown")
  data class Unknown(val data: JsonObject) : SshExecutableProblemWS
}
