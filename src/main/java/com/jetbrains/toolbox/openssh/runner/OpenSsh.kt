/*
 * Declares a suspending contract that builds an SshProcess from an OpenSshCommand.
 */
package com.jetbrains.toolbox.openssh.runner

import com.jetbrains.toolbox.openssh.SshProcess

interface OpenSsh {
    suspend fun createProcess(openSshCommand: OpenSshCommand): SshProcess
}
