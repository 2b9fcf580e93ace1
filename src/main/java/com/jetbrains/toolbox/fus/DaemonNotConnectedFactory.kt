/*
 * Acts as a zero-argument function that builds a new DaemonNotConnected each time it is called.
 */
package com.jetbrains.toolbox.fus

private object DaemonNotConnectedFactory : () -> FusFieldDescriptions.DaemonNotConnected {
    override fun invoke(): FusFieldDescriptions.DaemonNotConnected =
        FusFieldDescriptions.DaemonNotConnected()
}
