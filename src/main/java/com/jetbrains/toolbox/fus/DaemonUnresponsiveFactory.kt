/*
 * Acts as a file-private zero-argument function constructing a new DaemonUnresponsive per call.
 */
package com.jetbrains.toolbox.fus

private object DaemonUnresponsiveFactory : () -> FusFieldDescriptions.DaemonUnresponsive {
    override fun invoke(): FusFieldDescriptions.DaemonUnresponsive =
        FusFieldDescriptions.DaemonUnresponsive()
}
