/*
 * Models status reports as a closed set of serializable variants, each tagged with a serial name,
 * and encodes and decodes the whole hierarchy through StatusEventSerializer rather than the
 * default sealed-class serializer.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = StatusEventSerializer::class)
sealed interface StatusEvent {
    @Serializable
    @SerialName("no_problem")
    data object NoProblem : StatusEvent

    @Serializable
    @SerialName("connection_timed_out")
    data object ConnectionTimedOut : StatusEvent

    /**
     * The nullable details field lets this event be built when no failure text is available.
     */
    @Serializable
    @SerialName("connection_failed")
    data class ConnectionFailed(
        val details: String?,
    ) : StatusEvent

    @Serializable
    @SerialName("backend_not_running")
    data object BackendNotRunning : StatusEvent

    /**
     * Serial names here mix snake_case and camelCase, so each tag must stay exactly as written.
     */
    @Serializable
    @SerialName("agentDroppedConnection")
    data object AgentDroppedConnection : StatusEvent

    @Serializable
    @SerialName("authError")
    data class AuthenticationError(
        val deniedKeyPath: String?,
    ) : StatusEvent

    @Serializable
    @SerialName("noRouteToHost")
    data object NoRouteToHost : StatusEvent

    @Serializable
    @SerialName("sshExecutableError")
    data class SshExecutableError(
        val path: String,
    ) : StatusEvent

    /**
     * Keeps the raw JSON object as its payload and has its own serializer instead of fixed fields.
     */
    @Serializable(with = StatusEventUnknownSerializer::class)
    @SerialName("unknown")
    data class Unknown(val data: JsonObject) : StatusEvent
}
