package com.jetbrains.toolbox.platform.oauth.internal

import io.ktor.http.Url

/**
 * Authorizes the user for a protected resource (an MCP server, say) through the authorization
 * servers the resource names.
 */
interface OAuthAuthService {
  /**
   * Runs the authorization flow for [protectedResource] and returns the stored authorization; throws
   * when no authorization server let the user in.
   */
  suspend fun authorize(protectedResource: Url): OAuthAuthorization
}
