/*
 * Defines the serializable outcomes a test-access command can return: app state, lists of IDEs, a
 * failure reason, or a bare success; the sealed hierarchy lets a when over results be exhaustive.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
public sealed class TbeAccessCommandResult {
    /**
     * The active account is nullable, so this state can be reported with no account present.
     */
    @Serializable
    public data class AppState(
        val globalState: GlobalState,
        val activeAccount: EnterpriseAccount?,
    ) : TbeAccessCommandResult()

    @Serializable
    public data class AvailableIdes(
        val ides: List<Ide>
    ) : TbeAccessCommandResult()

    @Serializable
    public data class InstalledIdes(
        val ides: List<Ide>
    ) : TbeAccessCommandResult()

    @Serializable
    public data class Failed(
        val reason: String
    ) : TbeAccessCommandResult()

    /**
     * Ok carries no payload and is a single shared instance.
     */
    @Serializable
    public data object Ok : TbeAccessCommandResult()
}
