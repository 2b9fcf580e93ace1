package com.jetbrains.toolbox.openssh

/**
 * The ssh client check under the package name the toolbox's ssh code imports; it is the type of
 * com.jetbrains.app.daemon.openssh.
 */
internal typealias SshExecutableValidator = com.jetbrains.app.daemon.openssh.SshExecutableValidator
