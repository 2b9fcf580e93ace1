/*
 * Suspends until the ssh process's error-output flow completes, then returns every line it emitted
 * as a list.
 */
package com.jetbrains.toolbox.openssh.runner

import com.jetbrains.toolbox.openssh.SshProcess
import kotlinx.coroutines.flow.toList

internal class DumpSshConfigError(val dumpConfigProcess: SshProcess) {
    suspend operator fun invoke(): List<String> = dumpConfigProcess.getErrorOutput().toList()
}
