package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.app.daemon.ssh.deploy.ResourceDeployScripts

/**
 * The agent's deploy and bootstrap scripts (POSIX shell and PowerShell), read from the resources.
 */
internal object DeployScripts : ResourceDeployScripts("toolbox-agent-deploy")
