package com.jetbrains.app.daemon.openssh

/**
 * The ssh process under the package name the daemon library's callers import; it is the type of
 * com.jetbrains.toolbox.openssh.
 */
typealias SshProcess = com.jetbrains.toolbox.openssh.SshProcess
