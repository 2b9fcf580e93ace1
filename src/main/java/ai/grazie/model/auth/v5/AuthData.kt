package ai.grazie.model.auth.v5

import ai.grazie.model.auth.GrazieAgent

/**
 * What a request to the AI service is authorized by: the user's token, and the application.
 */
data class AuthData(
  val grazieAuthToken: String,
  val grazieAgent: GrazieAgent? = null,
)
