package com.jetbrains.toolbox.platform.os.process.lock

import com.jetbrains.toolbox.platform.os.process.model.Process
import java.nio.file.Path

/** Finds the processes that keep a file or directory in use, so it cannot be changed or removed. */
interface PathLockInspector {
  suspend fun findBlockingProcesses(path: Path): List<Process>
}
