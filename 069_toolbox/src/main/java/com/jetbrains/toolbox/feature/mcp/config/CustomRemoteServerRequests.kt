/*
 * Turns pending custom remote server requests into user MCP server entities. A long-lived
 * coroutine launches one child per request entity; each child waits, then creates a server whose
 * auth config matches the requested auth kind, inside a kernel change transaction. On success the
 * request entity is deleted, and on failure the error text is stored on the request instead. OAuth
 * requests first run an authorization flow against the server URL before the server is stored.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.toolbox.platform.keychain.StringSecret
import com.jetbrains.toolbox.platform.keychain.randomUuid
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthService
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.withEntities
import io.ktor.http.Url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

/**
 * Processes the [CustomRemoteServerRequest] instances and either adds the given custom server
 * or adds an error to the request.
 *
 * Delays each request processing by 5 seconds.
 */
fun CoroutineScope.handleCustomRemoteServerRequests(oAuthAuthService: OAuthAuthService) =
    launch {
        CustomRemoteServerRequest.each().launchOnEach { request ->
            try {
                // The delay runs inside the try block, so a cancellation during the wait reaches
                // the catch block and is rethrown there.
                delay(5.seconds)
                handleCustomRemoteServerRequest(oAuthAuthService, request)
                // The request is deleted only after the server exists, so a failure leaves it in
                // place to be marked with the error.
                change {
                    request.delete()
                }
            } catch (e: Throwable) {
                // Rethrows if the coroutine was cancelled, so a cancellation is never recorded as
                // a request error.
                currentCoroutineContext().ensureActive()
                Logger.debug(e)
                // Falls back from the localized message to the plain message to the full stack
                // trace, so the stored error is never null.
                val errorMessage =
                    e.localizedMessage ?: e.message ?: e.stackTraceToString()
                change {
                    request.markError(errorMessage)
                }
            }
        }
    }

private suspend fun handleCustomRemoteServerRequest(
    oAuthAuthService: OAuthAuthService,
    request: CustomRemoteServerRequest
) {
    when (val requestedAuth = request.auth) {
        is RemoteServerRequestedAuth.AccessToken -> {
            // Each access token gets a fresh secret id and is kept as a StringSecret rather than
            // as plain text in the config.
            val secretId = randomUuid()
            change {
                UserMcpServer.newCustomRemote(
                    title = request.title,
                    config = UserMcpServerConfig.RemoteConfig(
                        url = request.url,
                        transport = request.transport
                    ),
                    auth = RemoteServerAuthConfig.newAccessToken(
                        accessToken = StringSecret.new(secretId, requestedAuth.accessToken)
                    ),
                )
            }
        }

        RemoteServerRequestedAuth.OAuth -> {
            // A malformed URL or a failed authorization throws here, and the caller records it on
            // the request.
            val url = Url(request.url)
            val authorization = oAuthAuthService.authorize(url)
            withEntities(authorization) {
                change {
                    UserMcpServer.newCustomRemote(
                        title = request.title,
                        config = UserMcpServerConfig.RemoteConfig(
                            url = request.url,
                            transport = request.transport
                        ),
                        auth = RemoteServerAuthConfig.newOAuth(
                            oAuthAuthorization = authorization
                        ),
                    )
                }
            }
        }

        is RemoteServerRequestedAuth.Unsecured -> {
            change {
                UserMcpServer.newCustomRemote(
                    title = request.title,
                    config = UserMcpServerConfig.RemoteConfig(
                        url = request.url,
                        transport = request.transport
                    ),
                    auth = RemoteServerAuthConfig.newUnsecured()
                )
            }
        }
    }
}
