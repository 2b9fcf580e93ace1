package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The response of the token endpoint.
 * @property [accessToken] The access token.
 * @property [refreshToken] If present, the refresh token to get a new access token from the token endpoint.
 * @property [expiresIn] If present, the number of seconds since [accessToken] was issued until the token expires.
 */
@Serializable
@JvmInline
value class OAuthAccessToken(private val json: JsonObject) {
  /**
   * Read on every access, so a missing key throws SerializationException here rather than when the
   * token is wrapped.
   */
  val accessToken: String get() = json.string("access_token")
  val expiresIn: Int? get() = json.intOrNull("expires_in")
  val refreshToken: String? get() = json.stringOrNull("refresh_token")

  override fun toString(): String = json.toString()
}
