// Stand-in for the Code With Me lobby client model: the lobby's answer to a request to join a session.
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The client build to join with, the link to join and, where the lobby gives one, the join token. */
@Serializable
class SessionPrejoinResponse(
  val ijClientBuildNumber: String,
  val joinLink: String,
  val joinToken: JoinToken? = null,
) {
  @Serializable
  class JoinToken(val value: String)
}

/** The JSON format of the lobby's answers: unknown keys are skipped, so newer lobbies still decode. */
val LobbyModelClientJsonFormat: Json = Json {
  ignoreUnknownKeys = true
  explicitNulls = false
  coerceInputValues = true
}
