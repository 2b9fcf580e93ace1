package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AuthConfiguration

/**
 * One OAuth2 authorization-code login: open [authUrl], then exchange the response that comes back
 * for a token with [fetchFromCode].
 */
interface OAuth2Client {
  val authConfiguration: AuthConfiguration

  /**
   * The server the login goes to.
   */
  val baseUrl: String

  val authUrl: String

  /**
   * Checks [response] against this login and exchanges its code for a token.
   */
  suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token
}
