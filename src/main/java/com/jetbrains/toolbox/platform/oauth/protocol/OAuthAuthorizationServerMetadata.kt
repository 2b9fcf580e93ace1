/*
 * Wraps an authorization server metadata object and reads each field through the Json.kt
 * extractors on every access. Only issuer is required and throws when absent, while the endpoints
 * are nullable.
 */
package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
@JvmInline
value class OAuthAuthorizationServerMetadata(private val json: JsonObject) {
  val issuer: String get() = json.string("issuer")
  val authorizationEndpoint: String? get() = json.stringOrNull("authorization_endpoint")
  val tokenEndpoint: String? get() = json.stringOrNull("token_endpoint")
  val registrationEndpoint: String?  get() = json.stringOrNull("registration_endpoint")
  /**
   * Only an absent key falls back to client_secret_basic, so a present empty array still yields an
   * empty list.
   */
  val tokenEndpointAuthMethodsSupported: List<String> get() = json.listOrNull("token_endpoint_auth_methods_supported", JsonElement::stringValue) ?: listOf("client_secret_basic")
  val codeChallengeMethodsSupported: List<String>? get() = json.listOrNull("code_challenge_methods_supported", JsonElement::stringValue)

  override fun toString(): String = json.toString()
}
