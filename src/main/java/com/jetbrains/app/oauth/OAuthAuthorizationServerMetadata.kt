/*
 * Wraps a JSON object of authorization server metadata. Each property getter reads the object
 * again on every access, so nothing is parsed or stored up front. Required endpoints are typed as
 * non-null strings and optional ones as nullable, while list fields are converted element by
 * element with stringValue.
 */
package com.jetbrains.app.oauth

import com.jetbrains.libraries.ex.serialization.json.listOrNull
import com.jetbrains.libraries.ex.serialization.json.string
import com.jetbrains.libraries.ex.serialization.json.stringOrNull
import com.jetbrains.libraries.ex.serialization.json.stringValue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Metadata of an OAuth 2.0 Authorization Server.
 */
internal class OAuthAuthorizationServerMetadata(val json: JsonObject) {
  /**
   * Prints the raw metadata JSON, including fields that no property exposes.
   */
  override fun toString(): String = json.toString()

  val issuer: String get() = json.string("issuer")

  val authorizationEndpoint: String get() = json.string("authorization_endpoint")

  val tokenEndpoint: String get() = json.string("token_endpoint")

  val registrationEndpoint: String? get() = json.stringOrNull("registration_endpoint")

  val tokenEndpointAuthMethodsSupported: List<String> get() =
    json.listOrNull("token_endpoint_auth_methods_supported", JsonElement::stringValue)
    // Defaults to client_secret_basic when not defined
    ?: listOf("client_secret_basic")

  /**
   * @return null if not defined in the metadata
   */
  val codeChallengeMethodsSupported: List<String>? get() =
    json.listOrNull("code_challenge_methods_supported", JsonElement::stringValue)
}
