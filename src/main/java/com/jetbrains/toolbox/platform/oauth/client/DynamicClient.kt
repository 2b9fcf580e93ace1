/*
 * Registers an OAuth client through the receiving Ktor HttpClient, sending its metadata as JSON
 * and returning the server's client information on success or raising an OAuthException that keeps
 * the status code and JSON error body.
 */
package com.jetbrains.toolbox.platform.oauth.client

import com.jetbrains.toolbox.platform.oauth.OAuthException
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthClientMetadata
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthDynamicClientInformation
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthErrorResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * Dynamic Client Registration (DCR).
 *
 * Posts the client metadata to the registration endpoint; any answer other than 201 Created is raised as an [OAuthException].
 */
public suspend fun HttpClient.oAuthRegisterDynamicClient(
    registrationEndpoint: Url,
    request: OAuthClientMetadata,
): OAuthDynamicClientInformation {
    Logger.debug { "DCR at '$registrationEndpoint'" }
    val response = post(registrationEndpoint) {
        contentType(ContentType.Application.Json)
        setBody(request)
    }

    // Only 201 counts as success, so even a 200 OK response takes the error path.
    if (response.status != HttpStatusCode.Created) {
        // A non-JSON or non-object error body makes this read throw before any OAuthException is
        // built.
        val responseBody = response.body<JsonObject>()
        throw OAuthException(
            message = "DCR request to '$registrationEndpoint' failed with ${response.status}: $responseBody",
            responseCode = response.status.value,
            response = responseBody
        )
    }

    // Reached only for 201, so the body is decoded as registration data.
    return response.body<OAuthDynamicClientInformation>()
}
