/*
 * Obtains OAuth access tokens from an authorization server, using its published metadata and a
 * dynamically registered client. oAuthAuthorize builds an authorization URL with a random state
 * and, when the metadata lists challenge methods, a PKCE verifier and S256 challenge. It then
 * hands the URL to the callback, waits for the redirect parameters, checks the code and state, and
 * posts the code to the token endpoint. oAuthRefreshToken posts a refresh_token grant to the same
 * endpoint. Both functions require the server to accept client_secret_basic or none, and turn any
 * non-200 response into an OAuthFlowException carrying the parsed error body.
 */
package com.jetbrains.toolbox.platform.oauth.client

import com.jetbrains.toolbox.platform.oauth.OAuthException
import com.jetbrains.toolbox.platform.oauth.OAuthFlowException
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
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Authorize the user by a dynamically registered client in the authorization server.
 *
 * This implements the Authorization Code flow, with PKCE when the server supports it.
 *
 * @param serverMetadata The authorization server metadata.
 *
 * @param clientInformation Dynamic client information.
 *
 * @param callback An OAuth callback from the authorization server.
 */
public suspend fun HttpClient.oAuthAuthorize(
    serverMetadata: OAuthAuthorizationServerMetadata,
    clientInformation: OAuthDynamicClientInformation,
    callback: OAuthCallback
): OAuthAccessToken {
    val callbackUrl = callback.url
    val issuer = serverMetadata.issuer
    val authEndpoint = serverMetadata.authorizationEndpoint ?: throw OAuthException(
        "Authorization endpoint not found in server metadata for $issuer"
    )
    val tokenEndpoint = serverMetadata.tokenEndpoint ?: throw OAuthException(
        "Token endpoint not found in server metadata for $issuer"
    )
    val codeChallengeMethodsSupported = serverMetadata.codeChallengeMethodsSupported
    // A verifier is created whenever the metadata lists challenge methods at all; a non-null but
    // empty list still creates one, and the S256 check below then rejects it.
    val codeVerifier = codeChallengeMethodsSupported?.let { oauthCodeVerifier() }
    val isClientBasicAuthSupported = serverMetadata.tokenEndpointAuthMethodsSupported
        .contains("client_secret_basic")
    val isNoneAuthSupported = serverMetadata.tokenEndpointAuthMethodsSupported
        .contains("none")
    // Fails before any user interaction if neither method is advertised; a server listing only
    // client_secret_post, for example, is rejected here.
    if (!isClientBasicAuthSupported && !isNoneAuthSupported) {
        throw OAuthException("'client_secret_basic' and 'none' are not supported by $serverMetadata")
    }
    val clientId = clientInformation.clientId
    val clientSecret = clientInformation.clientSecret
    @OptIn(ExperimentalUuidApi::class)
    val state = Uuid.random().toHexString()

    val authorizationRequest = URLBuilder(authEndpoint).apply {
        parameters.set("response_type", "code")
        parameters.set("client_id", clientId)
        parameters.set("redirect_uri", callbackUrl.toString())
        parameters.set("state", state)
        codeChallengeMethodsSupported?.let {
            // Only S256 is ever sent, so a list such as ["plain"] throws instead of falling back
            // to another method.
            if ("S256" !in it) {
                throw OAuthException("'S256' is not supported by $serverMetadata")
            }
            parameters.set("code_challenge_method", "S256")
            // The non-null assertion holds because codeVerifier was created under the same
            // non-null condition on the supported-methods list.
            parameters.set("code_challenge", oauthCodeChallenge(codeVerifier!!))
        }
    }.build()

    // Suspends until the callback delivers the redirect's query parameters, which are then read by
    // key for code and state.
    val authorization = callback.awaitCallback(authorizationRequest)
    val code = authorization["code"] ?: throw OAuthFlowException(
        message = "No 'code' in authorization callback response '$authorization'"
    )
    val callbackState = authorization["state"]
    // A missing state comes back as null, which never equals the generated value, so it is
    // rejected the same way as a wrong one.
    if (callbackState != state) {
        throw OAuthFlowException("State mismatch: expected '$state', got '$callbackState'")
    }
    // The redirect_uri must match the value sent in the authorization request, so both requests
    // use the same callbackUrl string.
    val tokens = submitForm(
        url = tokenEndpoint,
        formParameters = parameters {
            set("grant_type", "authorization_code")
            set("code", code)
            set("redirect_uri", callbackUrl.toString())
            set("client_id", clientId)
            // Sends the verifier exactly when a challenge was sent, so the server can pair the
            // two.
            codeChallengeMethodsSupported?.let {
                set("code_verifier", codeVerifier!!)
            }
        },
        block = {
            if (isClientBasicAuthSupported && clientSecret != null) {
                // The secret is sent only when a secret exists and basic auth is supported;
                // otherwise the client is identified only by client_id in the form.
                basicAuth(clientId, clientSecret)
            }
        }
    )
    // Any status other than 200, including other 2xx codes, counts as failure; the body is then
    // read as a nullable error response.
    return when (tokens.status) {
        HttpStatusCode.OK -> tokens.body<OAuthAccessToken>()
        else -> throw OAuthFlowException(
            message = "Request failed '$tokenEndpoint'",
            statusCode = tokens.status.value,
            oAuthError = tokens.body<OAuthErrorResponse?>()
        )
    }
}

/**
 * Refresh an access token with a refresh token.
 *
 * @param serverMetadata The authorization server metadata.
 *
 * @param clientInformation Dynamic client information.
 *
 * @param refreshToken The refresh token from a previous call to the [HttpClient.oAuthAuthorize].
 *
 * @see [HttpClient.oAuthAuthorize]
 */
public suspend fun HttpClient.oAuthRefreshToken(
    serverMetadata: OAuthAuthorizationServerMetadata,
    clientInformation: OAuthDynamicClientInformation,
    refreshToken: String
): OAuthAccessToken {
    val issuer = serverMetadata.issuer
    // A refresh needs only the token endpoint; the authorization endpoint, state and PKCE play no
    // part.
    val tokenEndpoint = serverMetadata.tokenEndpoint ?: throw OAuthException(
        "Token endpoint not found in server metadata for $issuer"
    )
    val isClientBasicAuthSupported = serverMetadata.tokenEndpointAuthMethodsSupported
        .contains("client_secret_basic")
    val isNoneAuthSupported = serverMetadata.tokenEndpointAuthMethodsSupported
        .contains("none")
    if (!isClientBasicAuthSupported && !isNoneAuthSupported) {
        throw OAuthException("'client_secret_basic' and 'none' are not supported by $serverMetadata")
    }
    val clientId = clientInformation.clientId
    val clientSecret = clientInformation.clientSecret
    val tokens = submitForm(
        url = tokenEndpoint,
        formParameters = parameters {
            set("grant_type", "refresh_token")
            set("refresh_token", refreshToken)
            set("client_id", clientId)
        },
        block = {
            if (isClientBasicAuthSupported && clientSecret != null) {
                // The secret goes only in the Authorization header; the client_id form field
                // identifies the client when basic auth does not apply.
                basicAuth(clientId, clientSecret)
            }
        }
    )
    // Same status handling as the authorization path: only 200 yields a token, and everything else
    // throws with the status and any parsed error.
    return when (tokens.status) {
        HttpStatusCode.OK -> tokens.body<OAuthAccessToken>()
        else -> throw OAuthFlowException(
            message = "Request failed '$tokenEndpoint'",
            statusCode = tokens.status.value,
            oAuthError = tokens.body<OAuthErrorResponse?>()
        )
    }
}
