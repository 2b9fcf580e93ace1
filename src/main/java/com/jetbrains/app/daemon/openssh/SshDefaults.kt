package com.jetbrains.app.daemon.openssh

/**
 * The ssh defaults under the package name the daemon library's callers import; it is the object of
 * com.jetbrains.toolbox.openssh.
 */
typealias SshDefaults = com.jetbrains.toolbox.openssh.SshDefaults
