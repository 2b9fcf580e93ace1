/*
 * Lists the auth kinds a remote server request can ask for; only AccessToken carries data.
 */
package com.jetbrains.toolbox.feature.mcp.config

sealed interface RemoteServerRequestedAuth {
  data object Unsecured: RemoteServerRequestedAuth
  data class AccessToken(val accessToken: String): RemoteServerRequestedAuth
  data object OAuth: RemoteServerRequestedAuth
}
