/*
 * Zero-argument function object that returns a new FusFieldDescriptions.DaemonDisconnected on
 * every call.
 */
package com.jetbrains.toolbox.fus

internal object DaemonDisconnectedFactory : () -> FusFieldDescriptions.DaemonDisconnected {
    override fun invoke(): FusFieldDescriptions.DaemonDisconnected {
        return FusFieldDescriptions.DaemonDisconnected()
    }
}
