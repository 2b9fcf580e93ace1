package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The client metadata sent to a dynamic client registration endpoint (RFC 7591). The client is a
 * public native client: the authorization code grant with refresh tokens, and no client secret
 * needed at the token endpoint.
 */
@Serializable
class OAuthClientMetadata(
  @SerialName("redirect_uris") val redirectUriStrings: List<String>,
  @SerialName("client_name") val clientName: String? = null,
  @SerialName("client_uri") val clientUri: String? = null,
  @SerialName("logo_uri") val logoUri: String? = null,
  @SerialName("contacts") val contacts: List<String>? = null,
  @SerialName("software_id") val softwareIdentifier: String? = null,
  @SerialName("software_version") val softwareVersion: String? = null,
  @EncodeDefault @SerialName("grant_types") val grantTypes: List<String> = listOf("authorization_code", "refresh_token"),
  @EncodeDefault @SerialName("response_types") val responseTypes: List<String> = listOf("code"),
  @EncodeDefault @SerialName("token_endpoint_auth_method") val tokenEndpointAuthMethod: String = "none",
)
