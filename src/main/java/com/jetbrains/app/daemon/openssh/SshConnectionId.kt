package com.jetbrains.app.daemon.openssh

/**
 * The connection id under the package name the daemon library's callers import; it is the type of
 * com.jetbrains.toolbox.openssh.
 */
typealias SshConnectionId = com.jetbrains.toolbox.openssh.SshConnectionId
