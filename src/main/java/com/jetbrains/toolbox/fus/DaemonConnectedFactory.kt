/*
 * Zero-argument function object returning a new FusFieldDescriptions.DaemonConnected on every
 * call.
 */
package com.jetbrains.toolbox.fus

internal object DaemonConnectedFactory : () -> FusFieldDescriptions.DaemonConnected {
    override fun invoke(): FusFieldDescriptions.DaemonConnected {
        return FusFieldDescriptions.DaemonConnected()
    }
}
