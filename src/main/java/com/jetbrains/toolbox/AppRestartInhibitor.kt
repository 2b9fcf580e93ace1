package com.jetbrains.toolbox

import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import kotlinx.coroutines.flow.StateFlow

/**
 * A coordinator for application restarts that can block restart requests while certain actions are running.
 *
 * The [AppRestartInhibitor] allows other components to signal that the system must not restart
 * while important operations are active.
 * When [preventRestart] is called, a restart will be deferred until all prevention requests
 * have been revoked.
 */
public interface AppRestartInhibitor {
    /**
     * Owners that block a restart and that the UI tells apart (any other object may block one too).
     */
    public sealed interface BlockOwner {
        /** An open connection of a JetBrains Client, held until the connection closes. */
        public data class ActiveConnection(val handle: JBClientConnectionHandle) : BlockOwner
    }

    /**
     * Whether a restart has been requested via [requestRestart].
     *
     * Once a restart has been requested this state stays `true`. This helps provide a UI
     * indication that a restart will occur as soon as possible.
     */
    public val restartRequested: StateFlow<Boolean>

    /** The owners that currently block a restart (see [preventRestart]). */
    public val restartBlockedBy: StateFlow<Set<Any>>

    /**
     * Registers an owner that blocks application restarts until it calls [enableRestart].
     *
     * If there are no running actions the application is free to restart the moment [requestRestart]
     * is called. If at least one action is registered the restart request will be deferred until
     * the [owner] has been released with a matching [enableRestart] call.
     *
     * @param owner a unique identifier for the component that is preventing the restart.
     */
    public suspend fun preventRestart(owner: Any)

    /**
     * Unregisters a previously blocking [owner] allowing the restart to proceed.
     *
     * Once all owners are released, any pending restart request triggered via [requestRestart]
     * will continue automatically.
     *
     * @param owner the identifier that was passed to [preventRestart].
     */
    public suspend fun enableRestart(owner: Any)

    /**
     * Executes [action] once no actions prevent the application from restarting.
     *
     * A restart request is recorded so the UI can reflect that a restart will
     * occur once the blocking actions finish.
     *
     * @param action the deferred operation responsible for performing the restart.
     */
    public suspend fun requestRestart(action: suspend () -> Nothing): Nothing
}
