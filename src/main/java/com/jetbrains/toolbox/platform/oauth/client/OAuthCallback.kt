package com.jetbrains.toolbox.platform.oauth.client

import io.ktor.http.Url

/**
 * Where the authorization server sends the user back after the login.
 */
interface OAuthCallback {
  /** The redirect URI given to the authorization server. */
  val url: Url

  /**
   * Sends the user to [authorizationRequest] and suspends until the server redirects back to
   * [url]; returns the query parameters of that redirect.
   */
  suspend fun awaitCallback(authorizationRequest: Url): Map<String, String>
}
