/*
 * Accepts SSH output dump handles, one per add call.
 */
package com.jetbrains.app.daemon.openssh

internal interface SshOutputDumpSink {
    fun add(dump: SshOutputDumpHandle)
}
