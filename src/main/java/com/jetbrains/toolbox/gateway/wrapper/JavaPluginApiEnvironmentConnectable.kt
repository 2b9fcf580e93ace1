/*
 * Adapts the wrapper to the Connectable feature: connecting starts the wrapper's connect, then
 * waits up to the timeout for its blocking step to finish, and disconnecting delegates to the
 * wrapper.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

internal class JavaPluginApiEnvironmentConnectable(private val wrapper: JavaPluginApiEnvironmentWrapper) : DevEnvironmentFeature.Connectable {
    // A timed-out wait counts as a failed connection.
    override suspend fun connect(timeout: Duration): Boolean =
        if (wrapper.connect()) {
            // The blocking step runs only after connect returns true; otherwise it is skipped.
            withTimeoutOrNull(timeout) {
                wrapper.connectBlock()
            } == true
        } else {
            false
        }

    /**
     * Disconnection is always reported with the user cause.
     */
    override fun disconnect() = wrapper.disconnect(true, FusEnums.RemoteDevDisconnectionCause.USER)
}
