/*
 * Wraps a local port-forwarding ssh run on the shared base process class with an optional agent
 * conflict and, unlike the exec wrapper, no dynamic forwarding port.
 */
package com.jetbrains.toolbox.openssh.runner

import com.jetbrains.toolbox.openssh.SshError
import kotlinx.coroutines.CoroutineScope

internal class OpenSshLocalForwardingProcessImpl(
    override val id: String,
    override val command: Array<String>,
    process: ProcessBuilder,
    sshAgentConflict: SshError.SshAgentConflict?,
    scope: CoroutineScope
) : AbstractOpenSshProcess(process = process, sshAgentConflict = sshAgentConflict, scope = scope)
