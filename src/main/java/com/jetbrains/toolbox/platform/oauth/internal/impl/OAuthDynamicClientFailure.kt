package com.jetbrains.toolbox.platform.oauth.internal.impl

import kotlinx.serialization.Serializable

/**
 * Why the dynamic registration of an OAuth client failed.
 */
@Serializable
enum class OAuthDynamicClientFailure {
  /** The authorization server publishes no metadata. */
  NO_SERVER_METADATA,
  /** The server's metadata names no registration endpoint. */
  NO_REGISTRATION_ENDPOINT_IN_METADATA,
  /** The registration request failed. */
  ERROR,
}
