package com.jetbrains.toolbox.platform.oauth.internal

import kotlinx.serialization.Serializable

/**
 * Why an [OAuthAuthorization] no longer gives access tokens.
 */
@Serializable
enum class OAuthAuthorizationFailure {
  /** The access token expired and the server gave no refresh token. */
  NO_REFRESH_TOKEN,
}
