/*
 * Handle to an SSH output dump whose only operation is discard.
 */
package com.jetbrains.app.daemon.openssh

internal interface SshOutputDumpHandle {
    fun discard()
}
