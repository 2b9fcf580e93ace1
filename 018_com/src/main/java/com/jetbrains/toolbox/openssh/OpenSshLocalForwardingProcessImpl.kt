/*
 * Wraps an SSH local-forwarding process whose start does nothing beyond launching it through the
 * base class's startProcess.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope

internal class OpenSshLocalForwardingProcessImpl(override val id: String, private val command: Array<String>, process: ProcessBuilder, sshAgentConflict: SshError.SshAgentConflict?, scope: CoroutineScope) : AbstractOpenSshProcess(process, sshAgentConflict, scope) {
    override suspend fun start() {
        startProcess()

    }
}
