/*
 * Registers OAuth dynamic clients with their authorization servers. A launched coroutine watches
 * for OAuthDynamicClient entities that have neither a failure nor a registration, and starts one
 * handler for each. The handler fetches the server metadata, reads its registration endpoint and
 * sends client metadata built from the callback URL. The outcome is recorded inside a change
 * block: registered with the response, or failed with a reason.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.toolbox.platform.oauth.client.oAuthAuthorizationServerMetadata
import com.jetbrains.toolbox.platform.oauth.client.oAuthRegisterDynamicClient
import com.jetbrains.toolbox.platform.oauth.internal.OAuthDynamicClient
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthClientMetadata
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import io.ktor.client.HttpClient
import io.ktor.http.Url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

fun CoroutineScope.handleOAuthDynamicClients(httpClient: HttpClient): Job {
    return launch {
        val query = OAuthDynamicClient.each().filter { it.failure == null && it.registration == null }
        // Each entity that passes the filter gets its own handler coroutine from launchOnEach.
        query.launchOnEach { handleOAuthDynamicClient(httpClient, it) }
    }
}

private suspend fun handleOAuthDynamicClient(httpClient: HttpClient, client: OAuthDynamicClient) {
    val authServer = client.authServer
    try {
        registerOAuthDynamicClient(httpClient, client)
    } catch (t: Throwable) {
        // If the coroutine was cancelled, ensureActive throws here, so cancellation is neither
        // logged nor recorded as an ERROR failure.
        currentCoroutineContext().ensureActive()

        Logger.warn(t) { "Failed to register dynamic client for $authServer" }

        change {
            client.markFailed(OAuthDynamicClientFailure.ERROR)
        }
    }
}

private suspend fun registerOAuthDynamicClient(httpClient: HttpClient, client: OAuthDynamicClient) {
    val authServer = client.authServer
    val callback = client.callback
    Logger.info { "DCR in $authServer with callback $callback" }

    val authServerMetadata = oAuthAuthorizationServerMetadata(httpClient, authServer)
    // Missing metadata is an expected outcome rather than an exception: the client is marked with
    // its own failure reason and the method returns.
    if (authServerMetadata == null) {
        Logger.debug { "No server metadata for $authServer" }
        change {
            client.markFailed(OAuthDynamicClientFailure.NO_SERVER_METADATA)
        }
        return
    }

    val dcrEndpoint = authServerMetadata.registrationEndpoint
    if (dcrEndpoint == null) {
        Logger.debug { "No DCR endpoint for $authServer in $authServerMetadata" }
        change {
            client.markFailed(OAuthDynamicClientFailure.NO_REGISTRATION_ENDPOINT_IN_METADATA)
        }
        return
    }

    // If Url cannot parse the endpoint string, the exception reaches handleOAuthDynamicClient,
    // which marks the client ERROR.
    val dcrEndpointUrl = Url(dcrEndpoint)
    val dcrRequest = dynamicClientRequest(callback)
    val dcrResponse = oAuthRegisterDynamicClient(httpClient, dcrEndpointUrl, dcrRequest)
    // The secret is created and the client marked registered in the same change block, after the
    // registration call has returned.
    change {
        val clientInformationSecret = OAuthDynamicClientInformationSecret.new(authServer, dcrResponse)
        client.markRegistered(authServerMetadata, clientInformationSecret)
    }
}

/**
 * Only the redirect URI depends on the input; every other field is a fixed value.
 */
private fun dynamicClientRequest(callbackUrl: Url): OAuthClientMetadata {
    return OAuthClientMetadata(
        redirectUris = listOf(callbackUrl.toString()),
        clientName = "JetBrains App",
        clientUri = "https://app.example",
        logoUri = "https://resources.example/storage/products/company/brand/logos/Toolbox_icon.png",
        contacts = listOf("https://support.example"),
        softwareId = "JetBrains App",
        softwareVersion = "3.2.0.65851"
    )
}
