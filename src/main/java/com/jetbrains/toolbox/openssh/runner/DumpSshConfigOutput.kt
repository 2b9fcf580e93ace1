/*
 * Suspends until the ssh process's standard-output flow completes and returns the lines it emitted
 * as a list.
 */
package com.jetbrains.toolbox.openssh.runner

import com.jetbrains.toolbox.openssh.SshProcess
import kotlinx.coroutines.flow.toList

internal class DumpSshConfigOutput(val dumpConfigProcess: SshProcess) {
    suspend operator fun invoke(): List<String> = dumpConfigProcess.getOutput().toList()
}
