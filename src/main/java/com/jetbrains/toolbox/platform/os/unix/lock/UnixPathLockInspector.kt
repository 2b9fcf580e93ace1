/*
 * Finds processes blocking a path by listing every process and keeping those that isRunningIn
 * reports as running in that path.
 */
package com.jetbrains.toolbox.platform.os.unix.lock

import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.ex.isRunningIn
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.platform.os.process.model.Process
import java.nio.file.Path

class UnixPathLockInspector(
    private val processLister: ProcessLister
) : PathLockInspector {
    override suspend fun findBlockingProcesses(path: Path): List<Process> {
        // toList drains the lazy listing, so the full enumeration runs again on each call.
        return processLister.listProcesses().filter { it.isRunningIn(path) }.toList()
    }
}
