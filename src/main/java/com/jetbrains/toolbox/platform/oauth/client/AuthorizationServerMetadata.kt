/*
 * Fetches OAuth authorization server metadata with a GET to the server's well-known URL and
 * decodes the body into OAuthAuthorizationServerMetadata.
 */
package com.jetbrains.toolbox.platform.oauth.client

import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAuthorizationServerMetadata
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url

suspend fun HttpClient.oAuthAuthorizationServerMetadata(authServer: Url): OAuthAuthorizationServerMetadata? {
    val endpoint = wellKnownAuthorizationServer(authServer)
    val response = get(endpoint)
    // Any status other than 200 OK returns null, so callers handle absence rather than an
    // exception.
    if (response.status != HttpStatusCode.OK) return null
    return response.body<OAuthAuthorizationServerMetadata>()
}

/**
 * Constructs a `.well-known` URL for authorization server metadata
 * based on [authServer].
 */
fun wellKnownAuthorizationServer(authServer: Url): Url {
    return authServer.wellKnown("oauth-authorization-server")
}
