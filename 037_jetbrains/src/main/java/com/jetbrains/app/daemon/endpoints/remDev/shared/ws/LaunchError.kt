/*
 * Models the ways a remote-development launch can fail as a closed set of serializable variants,
 * each tagged with a SerialName. Backend install, update, stop and launch failures carry an
 * optional reason and cause, other cases carry specific details or none, and Unknown keeps raw
 * JSON.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The whole hierarchy is encoded and decoded through LaunchErrorSerializer instead of a
 * plugin-generated sealed serializer.
 */
@Serializable(with = LaunchErrorSerializer::class)
sealed interface LaunchError {
    @Serializable
    @SerialName("install")
    data class BackendInstallError(val reason: String?, val cause: LaunchErrorCause?) : LaunchError

    @Serializable
    @SerialName("update")
    data class BackendUpdateError(val reason: String?, val cause: LaunchErrorCause?) : LaunchError

    @Serializable
    @SerialName("stop")
    data class BackendStopError(val reason: String?, val cause: LaunchErrorCause?) : LaunchError

    @Serializable
    @SerialName("launch")
    data class BackendLaunchError(val reason: String?, val cause: LaunchErrorCause?) : LaunchError

    /**
     * Data objects have no fields, so only their serial name tells them apart.
     */
    @Serializable
    @SerialName("workspaceNotFound")
    data object WorkspaceNotFoundError : LaunchError

    @Serializable
    @SerialName("agentDroppedConnection")
    data object AgentDroppedConnection : LaunchError

    @Serializable
    @SerialName("authError")
    data class AuthenticationError(val deniedKeyPath: String?) : LaunchError

    @Serializable
    @SerialName("noRouteToHost")
    data object NoRouteToHost : LaunchError

    @Serializable
    @SerialName("sshExecutableError")
    data class SshExecutableError(val path: String, val problem: SshExecutableProblemWS) : LaunchError

    @Serializable
    @SerialName("generic")
    data class GenericLaunchError(val message: String?) : LaunchError

    @Serializable
    @SerialName("cancelled")
    data object Cancelled : LaunchError

    /**
     * Unknown has its own serializer and holds its payload as an untyped JsonObject.
     */
    @Serializable(with = LaunchErrorUnknownSerializer::class)
    @SerialName("unknown")
    data class Unknown(val data: JsonObject) : LaunchError
}
