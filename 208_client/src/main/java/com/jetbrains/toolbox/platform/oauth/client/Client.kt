/*
 * Obtains OAuth access tokens over Ktor, either through the authorization-code flow (with PKCE
 * when the server advertises challenge methods) or through a refresh-token grant. The code flow
 * builds an authorization URL and hands it to the callback. It reads the returned parameters,
 * checks the state, then posts the code to the token endpoint. Both functions post form parameters
 * and add basic auth only when the server lists "client_secret_basic" and a secret exists. A 200
 * body is decoded as OAuthAccessToken, and any other status becomes an OAuthException carrying the
 * status and body text.
 */
package com.jetbrains.toolbox.platform.oauth.client

import com.jetbrains.app.oauth.OAuthAuthorizationServerMetadata
import com.jetbrains.app.oauth.OAuthException
import com.jetbrains.toolbox.platform.oauth.oauthCodeChallenge
import com.jetbrains.toolbox.platform.oauth.oauthCodeVerifier
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAccessToken
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthDynamicClientInformation
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.basicAuth
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.parameters
import kotlinx.serialization.json.JsonObject
import kotlin.uuid.Uuid
import org.tinylog.kotlin.Logger

suspend fun HttpClient.oAuthAuthorize(
  serverMetadata: OAuthAuthorizationServerMetadata,
  clientInformation: OAuthDynamicClientInformation,
  callback: OAuthCallback,
): OAuthAccessToken {
  val server = serverMetadata.issuer
  Logger.debug { "Authorizing for '$server'" }

  val callbackUrl = callback.url
  val authEndpoint = serverMetadata.authorizationEndpoint
  val tokenEndpoint = serverMetadata.tokenEndpoint
  val codeChallengeMethodsSupported = serverMetadata.codeChallengeMethodsSupported
  // A verifier exists only when the server lists challenge methods; a null list means the flow
  // runs without PKCE.
  val codeVerifier = codeChallengeMethodsSupported?.let { oauthCodeVerifier() }
  val isClientBasicAuthSupported = serverMetadata.tokenEndpointAuthMethodsSupported.contains("client_secret_basic")
  val isNoneAuthSupported = serverMetadata.tokenEndpointAuthMethodsSupported.contains("none")
  // The server must list at least one of these two; for example, a list holding only
  // "client_secret_post" fails here before any request is made.
  if (!isClientBasicAuthSupported && !isNoneAuthSupported) {
    throw OAuthException("'client_secret_basic' and 'none' are not supported by $serverMetadata")
  }

  val clientId = clientInformation.clientId
  val clientSecret = clientInformation.clientSecret
  // A random hex value that the callback must echo back unchanged.
  val state = Uuid.random().toHexString()
  val fullAuthUrl = URLBuilder(authEndpoint).apply {
    parameters["response_type"] = "code"
    parameters["client_id"] = clientId
    parameters["redirect_uri"] = callbackUrl.toString()
    parameters["state"] = state

    // An empty, non-null list still enters this branch and throws, because "S256" is absent.
    if (codeChallengeMethodsSupported != null) {
      if (!codeChallengeMethodsSupported.contains("S256")) {
        throw OAuthException("'S256' is not supported by $serverMetadata")
      }
      parameters["code_challenge_method"] = "S256"
      // codeVerifier was created above under the same non-null condition, so it is set here.
      parameters["code_challenge"] = oauthCodeChallenge(codeVerifier!!)
    }
  }

  Logger.debug { "Awaiting callback from '$authEndpoint'" }
  // The callback receives the built URL and returns the authorization response parameters; a
  // missing code is reported before any state mismatch.
  val authorizationResponse = callback.awaitCallback(fullAuthUrl.build())
  val code = authorizationResponse["code"]
              ?: throw OAuthException("No 'code' in authorization callback response '$authorizationResponse'")
  val responseState = authorizationResponse["state"]
  // A response with no state gives null, which never equals the generated state, so it is
  // rejected.
  if (responseState != state) {
    throw OAuthException("State mismatch: expected '$state' in response '$authorizationResponse'")
  }

  Logger.debug { "Exchanging code for token at '$tokenEndpoint'" }
  val requestParameters = parameters {
    set("grant_type", "authorization_code")
    set("code", code)
    set("redirect_uri", callbackUrl.toString())
    set("client_id", clientId)
    if (codeChallengeMethodsSupported != null) {
      set("code_verifier", codeVerifier!!)
    }
  }
  val response = submitForm(
    url = tokenEndpoint,
    formParameters = requestParameters,
  ) {
    // If only "none" is supported or no secret is registered, the client is identified only by
    // client_id in the form.
    if (isClientBasicAuthSupported && clientSecret != null) {
      basicAuth(clientId, clientSecret)
    }
  }
  // Only 200 counts as success; other 2xx statuses fall through to the exception.
  if (response.status == HttpStatusCode.OK) {
    return response.body()
  }
  val responseBody = response.bodyAsText()
  throw OAuthException(
    "Access token request POST $tokenEndpoint failed",
    statusCode = response.status.value,
    responseBody = responseBody,
  )
}

/**
 * Runs the same auth-method check and basic-auth rule as the code flow, with no state or PKCE
 * step.
 */
suspend fun HttpClient.oAuthRefreshToken(
  serverMetadata: OAuthAuthorizationServerMetadata,
  clientInformation: OAuthDynamicClientInformation,
  refreshToken: String,
): OAuthAccessToken {
  val server = serverMetadata.issuer
  Logger.debug { "Refreshing access token for '$server'" }

  val tokenEndpoint = serverMetadata.tokenEndpoint
  val isClientBasicAuthSupported = serverMetadata.tokenEndpointAuthMethodsSupported.contains("client_secret_basic")
  val isNoneAuthSupported = serverMetadata.tokenEndpointAuthMethodsSupported.contains("none")
  if (!isClientBasicAuthSupported && !isNoneAuthSupported) {
    throw OAuthException("'client_secret_basic' and 'none' are not supported by $serverMetadata")
  }

  val clientId = clientInformation.clientId
  val clientSecret = clientInformation.clientSecret

  Logger.debug { "Refreshing access token at '$tokenEndpoint'" }
  val requestParameters = parameters {
    set("grant_type", "refresh_token")
    set("refresh_token", refreshToken)
    set("client_id", clientId)
  }
  val response = submitForm(
    url = tokenEndpoint,
    formParameters = requestParameters,
  ) {
    if (isClientBasicAuthSupported && clientSecret != null) {
      basicAuth(clientId, clientSecret)
    }
  }
  // As in the code flow, any status other than 200 throws with the response text.
  if (response.status == HttpStatusCode.OK) {
    return response.body()
  }
  val responseBody = response.bodyAsText()
  throw OAuthException(
    "Refresh access token request POST $tokenEndpoint failed",
    statusCode = response.status.value,
    responseBody = responseBody,
  )
}
