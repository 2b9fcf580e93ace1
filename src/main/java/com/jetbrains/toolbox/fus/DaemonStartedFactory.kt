/*
 * Produces a newly constructed DaemonStarted value every time this function object is invoked.
 */
package com.jetbrains.toolbox.fus

private object DaemonStartedFactory : () -> FusFieldDescriptions.DaemonStarted {
    override fun invoke(): FusFieldDescriptions.DaemonStarted =
        FusFieldDescriptions.DaemonStarted()
}
