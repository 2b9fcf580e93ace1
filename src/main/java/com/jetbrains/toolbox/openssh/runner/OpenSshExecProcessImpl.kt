/*
 * Wraps an ssh command-execution run on the shared base process class, passing through an optional
 * agent conflict and exposing a dynamic forwarding port that may be null.
 */
package com.jetbrains.toolbox.openssh.runner

import com.jetbrains.toolbox.openssh.SshError
import kotlinx.coroutines.CoroutineScope

internal class OpenSshExecProcessImpl(
    override val id: String,
    override val command: Array<String>,
    process: ProcessBuilder,
    sshAgentConflict: SshError.SshAgentConflict?,
    override val dynamicForwardingPort: Int?,
    scope: CoroutineScope
) : AbstractOpenSshProcess(process = process, sshAgentConflict = sshAgentConflict, scope = scope)
