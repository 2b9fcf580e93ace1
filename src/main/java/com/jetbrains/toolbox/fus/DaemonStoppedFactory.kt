/*
 * Implements a no-argument function that returns a freshly constructed DaemonStopped on each call.
 */
package com.jetbrains.toolbox.fus

private object DaemonStoppedFactory : () -> FusFieldDescriptions.DaemonStopped {
    override fun invoke(): FusFieldDescriptions.DaemonStopped = FusFieldDescriptions.DaemonStopped()
}
