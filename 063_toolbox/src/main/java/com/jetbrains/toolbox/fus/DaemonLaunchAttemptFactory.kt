/*
 * Supplies a new DaemonLaunchAttempt on each invocation, acting as a file-private no-argument
 * function object.
 */
package com.jetbrains.toolbox.fus

private object DaemonLaunchAttemptFactory : () -> FusFieldDescriptions.DaemonLaunchAttempt {
    override fun invoke(): FusFieldDescriptions.DaemonLaunchAttempt =
        FusFieldDescriptions.DaemonLaunchAttempt()
}
