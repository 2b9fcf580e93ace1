package com.jetbrains.toolbox.openssh

/**
 * The finder of OpenSSH clients under the package name the toolbox's ssh code imports; it is the
 * type of com.jetbrains.app.daemon.openssh.
 */
typealias CommonOpenSshPathsProvider = com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
