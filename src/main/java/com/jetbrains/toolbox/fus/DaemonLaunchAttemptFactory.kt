/*
 * Zero-argument function object that returns a new FusFieldDescriptions.DaemonConnectionAttempt,
 * not a differently named type, on every call.
 */
package com.jetbrains.toolbox.fus

internal object DaemonLaunchAttemptFactory : () -> FusFieldDescriptions.DaemonConnectionAttempt {
    override fun invoke(): FusFieldDescriptions.DaemonConnectionAttempt {
        return FusFieldDescriptions.DaemonConnectionAttempt()
    }
}
