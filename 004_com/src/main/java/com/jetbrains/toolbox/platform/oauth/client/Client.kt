/*
 * Obtains OAuth access tokens through a Ktor HttpClient in two ways: the authorization-code flow,
 * with a PKCE challenge when the server advertises challenge methods, and the exchange of a
 * refresh token for a new access token. Both read their endpoints and the accepted token-endpoint
 * auth methods from the server metadata. Both throw OAuthException before any request if neither
 * "client_secret_basic" nor "none" is listed. Both then post a form to the token endpoint. A 200
 * reply is decoded as OAuthAccessToken, and any other status is decoded as a JSON object and
 * thrown inside OAuthException together with the status code.
 */
package com.jetbrains.toolbox.platform.oauth.client

import com.jetbrains.toolbox.platform.oauth.OAuthException
import com.jetbrains.toolbox.platform.oauth.oauthCodeChallenge
import com.jetbrains.toolbox.platform.oauth.oauthCodeVerifier
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAccessToken
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAuthorizationServerMetadata
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthDynamicClientInformation
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthErrorResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.basicAuth
import io.ktor.client.request.forms.submitForm
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.parameters
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * Suspends until callback.awaitCallback returns the redirect's query values, then trades the
 * returned code for a token.
 */
public suspend fun HttpClient.oAuthAuthorize(
  metadata: OAuthAuthorizationServerMetadata,
  clientInformation: OAuthDynamicClientInformation,
  callback: OAuthCallback,
): OAuthAccessToken {
  Logger.debug { "Authorizing for '${metadata.issuer}'" }

  val callbackUrl = callback.url
  val authEndpoint = metadata.requireAuthorizationEndpoint()
  val tokenEndpoint = metadata.requireTokenEndpoint()

  val codeChallengeMethodsSupported = metadata.codeChallengeMethodsSupported
  // PKCE is used whenever the metadata lists challenge methods at all, even an empty list. The
  // verifier is therefore null exactly when the list is null, which the later requireNotNull calls
  // rely on.
  val codeVerifier = codeChallengeMethodsSupported?.let { oauthCodeVerifier() }

  val clientBasic = "client_secret_basic"
  val none = "none"
  val isClientBasicAuthSupported = clientBasic in metadata.tokenEndpointAuthMethodsSupported
  val isNoneAuthSupported = none in metadata.tokenEndpointAuthMethodsSupported
  if (!isClientBasicAuthSupported && !isNoneAuthSupported) {
    throw OAuthException("'$clientBasic' and '$none' are not supported by $metadata")
  }

  val clientId = clientInformation.clientId
  val clientSecret = clientInformation.clientSecret

  // A fresh random value per call, compared with the redirect's state so that a redirect not
  // produced by this request is rejected.
  val state = Uuid.random().toHexString()

  val authUrl = URLBuilder(authEndpoint).apply {
    parameters.set("response_type", "code")
    parameters.set("client_id", clientId)
    parameters.set("redirect_uri", callbackUrl.toString())
    parameters.set("state", state)
    codeChallengeMethodsSupported?.let {
      // S256 is the only method offered, so a server listing only other methods fails here before
      // the user is sent anywhere.
      if ("S256" !in it) throw OAuthException("'S256' is not supported by $metadata")
      parameters.set("code_challenge_method", "S256")
      parameters.set("code_challenge", oauthCodeChallenge(requireNotNull(codeVerifier)))
    }
  }

  Logger.debug { "Awaiting callback from '$authEndpoint'" }
  // Shadows the callback parameter; from here on it holds the values read from the redirect.
  val callback = callback.awaitCallback(authUrl.build())
  val code = callback["code"] ?: throw OAuthException("No 'code' in authorization callback response '$callback'")
  val responseState = callback["state"]
  // A redirect with no state gives null, which also fails this check.
  if (responseState != state) {
    throw OAuthException("State mismatch: expected '$state' in response '$callback'")
  }

  Logger.debug { "Exchanging code for token at '$tokenEndpoint'" }
  val parameters = parameters {
    set("grant_type", "authorization_code")
    set("code", code)
    set("redirect_uri", callbackUrl.toString())
    set("client_id", clientId)
    // Must be the same verifier whose challenge went into the authorization URL, so it is created
    // once above and reused here.
    codeChallengeMethodsSupported?.let {
      set("code_verifier", requireNotNull(codeVerifier))
    }
  }

  val response = submitForm(tokenEndpoint, parameters) {
    // Basic credentials are added only when the server lists client_secret_basic and a secret is
    // registered; otherwise the client is identified only by client_id in the form.
    if (isClientBasicAuthSupported && clientSecret != null) {
      basicAuth(clientId, clientSecret)
    }
  }

  if (response.status == HttpStatusCode.OK) {
    return response.body<OAuthAccessToken>()
  }

  // Error replies are decoded as JSON, so a body that is not a JSON object fails during decoding
  // rather than reaching the throw below.
  val body = response.body<JsonObject>()
  throw OAuthException(
    "Access token request to '$tokenEndpoint' failed with ${response.status}: $body",
    response.status.value,
    OAuthErrorResponse(body)
  )
}

/*
Refresh the access token for the given server using the provided refresh token.
Does not retry in case of failures.

param refreshToken The refresh token to use for renewing the access token.
return A new OAuthAccessToken.
 */
public suspend fun HttpClient.oAuthRefreshToken(
  metadata: OAuthAuthorizationServerMetadata,
  clientInformation: OAuthDynamicClientInformation,
  refreshToken: String,
): OAuthAccessToken {
  Logger.debug { "Refreshing access token for '${metadata.issuer}'" }

  // Only the token endpoint is needed here, and no PKCE values or redirect_uri are sent.
  val tokenEndpoint = metadata.requireTokenEndpoint()

  val clientBasic = "client_secret_basic"
  val none = "none"
  val isClientBasicAuthSupported = clientBasic in metadata.tokenEndpointAuthMethodsSupported
  val isNoneAuthSupported = none in metadata.tokenEndpointAuthMethodsSupported
  if (!isClientBasicAuthSupported && !isNoneAuthSupported) {
    throw OAuthException("'$clientBasic' and '$none' are not supported by $metadata")
  }

  val clientId = clientInformation.clientId
  val clientSecret = clientInformation.clientSecret

  Logger.debug { "Refreshing access token at '$tokenEndpoint'" }
  val parameters = parameters {
    set("grant_type", "refresh_token")
    set("refresh_token", refreshToken)
    set("client_id", clientId)
  }

  // Applies the same client authentication rule as the code exchange in oAuthAuthorize.
  val response = submitForm(tokenEndpoint, parameters) {
    if (isClientBasicAuthSupported && clientSecret != null) {
      basicAuth(clientId, clientSecret)
    }
  }

  if (response.status == HttpStatusCode.OK) {
    return response.body<OAuthAccessToken>()
  }

  val body = response.body<JsonObject>()
  throw OAuthException(
    "Refresh access token request to '$tokenEndpoint' failed with ${response.status}: $body",
    response.status.value,
    OAuthErrorResponse(body)
  )
}

/**
 * Turns a missing endpoint into an OAuthException that names the metadata, so both flows fail
 * before any network call.
 */
private fun OAuthAuthorizationServerMetadata.requireAuthorizationEndpoint() =
  authorizationEndpoint ?: throw OAuthException("No 'authorization_endpoint' in '$this'")

private fun OAuthAuthorizationServerMetadata.requireTokenEndpoint() =
  tokenEndpoint ?: throw OAuthException("No 'token_endpoint' in '$this'")
