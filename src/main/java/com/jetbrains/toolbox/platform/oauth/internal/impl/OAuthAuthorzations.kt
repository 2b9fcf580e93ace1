/*
 * Keeps OAuth access tokens fresh. refreshTokens launches a job that runs handleRefresh for each
 * OAuthAuthorization whose refreshRequested flag is set. handleRefresh sends the stored refresh
 * token to the authorization server, using the dynamic client's registered information. Inside a
 * change block it then stores the new token, or marks the authorization failed when there is no
 * refresh token. isRefreshNeeded separately decides when a token is due.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.toolbox.platform.oauth.client.oAuthRefreshToken
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorizationFailure
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAccessToken

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

import io.ktor.client.HttpClient

import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.refreshTokens(
    httpClient: HttpClient,
): Job = launch {
    val filteredAuthorizations = each(OAuthAuthorization).filter { it.refreshRequested }
    filteredAuthorizations.launchOnEach { authorization -> handleRefresh(httpClient, authorization) }
}

private suspend fun handleRefresh(httpClient: HttpClient, authorization: OAuthAuthorization) {
    // An authorization flagged for refresh must already hold an access token; checkNotNull throws
    // IllegalStateException otherwise.
    val accessToken = checkNotNull(authorization.accessToken)
    val refreshToken = accessToken.refreshToken
    if (refreshToken == null) {
        // Without a refresh token nothing can be exchanged, so the failure is recorded instead of
        // making a request.
        change { authorization.markFailed(OAuthAuthorizationFailure.NO_REFRESH_TOKEN) }
        return
    }

    val dynamicClient = authorization.dynamicClient
    val serverMetadata = dynamicClient.serverMetadata
    val clientInformation = dynamicClient.awaitClientInformation()
    val refreshedAccessToken = httpClient.oAuthRefreshToken(serverMetadata, clientInformation, refreshToken)
    change { authorization.setAccessToken(refreshedAccessToken) }
}

fun isRefreshNeeded(accessToken: OAuthAccessToken, issuedAt: Instant): Boolean {
    val expiresIn = accessToken.expiresIn
    // A token without expiresIn is treated as never expiring and never reported as due.
    if (expiresIn == null) return false

    // Five-minute safety margin: issued at 12:00 with expiresIn 3600 gives 12:55, so refresh is
    // needed from 12:55 onward.
    val expiresAt = issuedAt + expiresIn.toDuration(DurationUnit.SECONDS) - 5.minutes
    return expiresAt <= Clock.System.now()
}
