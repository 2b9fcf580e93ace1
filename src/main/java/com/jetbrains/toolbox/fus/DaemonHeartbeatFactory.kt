/*
 * Zero-argument function object returning a new FusFieldDescriptions.DaemonHeartbeat on every
 * call.
 */
package com.jetbrains.toolbox.fus

internal object DaemonHeartbeatFactory : () -> FusFieldDescriptions.DaemonHeartbeat {
    override fun invoke(): FusFieldDescriptions.DaemonHeartbeat {
        return FusFieldDescriptions.DaemonHeartbeat()
    }
}
