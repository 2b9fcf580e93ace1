/*
 * Carries a failed agent deployment's SSH errors, nullable exit code and error output, and its
 * message joins each list with newlines.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.ssh.SshError

class DeployAgentFailed(val sshErrors: List<SshError>, val exitCode: Int?, private val errorOutput: List<String>) : Exception() {
    override val message: String
        get() = "Exit Code: $exitCode. Errors: ${sshErrors.joinToString("\n")}. Error output: ${errorOutput.joinToString("\n")}"
}
