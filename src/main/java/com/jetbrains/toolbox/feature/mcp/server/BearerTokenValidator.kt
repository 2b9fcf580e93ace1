/*
 * Builds a Ktor bearer-auth validator that accepts only a token exactly equal to the server token.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.BearerTokenCredential
import io.ktor.server.auth.UserIdPrincipal
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal fun bearerTokenValidator(
    serverToken: String,
): suspend (ApplicationCall, BearerTokenCredential) -> UserIdPrincipal? = { _, credential ->
    if (credential.token == serverToken) {
        // Each match gets a new random principal name, so principals do not identify a stable
        // client.
        UserIdPrincipal(Uuid.random().toString())
    } else {
        // Null rejects the credential.
        null
    }
}
