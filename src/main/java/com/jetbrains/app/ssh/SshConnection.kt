package com.jetbrains.app.ssh

/**
 * The ssh connection under the package name the daemon library's callers import; it is the type of
 * com.jetbrains.toolbox.openssh (SshClient.connect returns it).
 */
typealias SshConnection = com.jetbrains.toolbox.openssh.SshConnection
