/*
 * Bundles an SSH process, its connection details and a jar hash into one value.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.openssh.SshProcess

/**
 * jarHash may be null; generated equals compares all three fields.
 */
data class RunningAgentData(
    val jarHash: String?,
    val agentCommand: SshProcess,
    val connectionDetails: ConnectionDetails
)
