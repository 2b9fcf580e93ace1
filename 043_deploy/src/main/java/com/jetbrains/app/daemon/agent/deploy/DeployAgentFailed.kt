/*
 * Deployment failure that carries the SSH errors it collected and a nullable exit code.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.ssh.SshError

class DeployAgentFailed(
    val sshErrors: List<SshError>,
    val exitCode: Int?,
) : Exception()
