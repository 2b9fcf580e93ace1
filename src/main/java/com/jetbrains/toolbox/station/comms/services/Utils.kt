/*
 * Resolves the IDE connection named by a request's id header from the discovery service's
 * connection stream, turning a missing header or an unresolved id into an HTTP error.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.utils.StationConstants
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

internal suspend fun HttpContext.getIdeIdOrThrow(
    discoveryService: DiscoveryService,
    timeout: Duration = 10.seconds,
): IdeConnection {
    // A request without the header fails with 400 before any waiting.
    val ideIdValue = headers[StationConstants.ideIdHeader] ?: throw StationHttpException(
        statusCode = 400,
        message = "IDE ID header not specified",
    )

    // Waits until exactly one connection with the requested id is known, or the timeout expires
    val sourceIde = withTimeoutOrNull(timeout) {
        // A list holding duplicate matching ids maps to null, so waiting continues.
        discoveryService.connectionsFlow.map { connections ->
            connections.singleOrNull { it.connectionId == ideIdValue }
        }.firstOrNull { it != null }
    }

    // A timeout or a flow ending without a match both give 403.
    return sourceIde ?: throw StationHttpException(
        statusCode = 403,
        message = "Source IDE not found",
    )
}
