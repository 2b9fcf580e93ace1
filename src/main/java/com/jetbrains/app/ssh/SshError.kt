package com.jetbrains.app.ssh

/**
 * The ssh error type under the package name the daemon library's callers import; it is the type of
 * com.jetbrains.toolbox.openssh.
 */
typealias SshError = com.jetbrains.toolbox.openssh.SshError
