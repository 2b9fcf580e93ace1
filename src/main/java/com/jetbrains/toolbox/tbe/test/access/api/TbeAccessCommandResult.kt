/*
 * Defines the closed set of results a test access command can return. Because the sealed base and
 * every result subclass are serializable, kotlinx.serialization can encode each case
 * polymorphically and decode it back to the matching subclass.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
sealed class TbeAccessCommandResult {
    @Serializable
    data object Ok : TbeAccessCommandResult()

    @Serializable
    data class ListOfStrings(val list: List<String>) : TbeAccessCommandResult()

    @Serializable
    data class AppState(val globalState: GlobalState, val activeAccount: EnterpriseAccount?) : TbeAccessCommandResult()

    @Serializable
    data class AvailableIdes(val ides: List<Ide>) : TbeAccessCommandResult()

    @Serializable
    data class InstalledIdes(val ides: List<Ide>) : TbeAccessCommandResult()

    @Serializable
    data class LocalToolInfo(
        val vmOptionPath: String,
        val installationPath: String,
        val buildNumber: String,
    ) : TbeAccessCommandResult()

    /**
     * ToolInfo does not extend the result type; it serves only as the backend and frontend entries
     * of RemoteDevToolsInfo.
     */
    @Serializable
    data class ToolInfo(
        val id: IdeId,
        val version: String,
        val installationPath: String,
    )

    @Serializable
    data class RemoteDevToolsInfo(
        val backend: ToolInfo,
        val frontend: ToolInfo,
    ) : TbeAccessCommandResult()

    /**
     * Failed reports an error as a plain reason string within the same result type.
     */
    @Serializable
    data class Failed(val reason: String) : TbeAccessCommandResult()

    @Serializable
    data class IdeVersions(val versions: List<VersionInfo>) : TbeAccessCommandResult()
}
