package com.jetbrains.toolbox.platform.os.process.ex

import com.jetbrains.toolbox.platform.os.process.model.Process
import java.nio.file.Path

/** Whether the process runs an executable inside [directory]. */
fun Process.isRunningIn(directory: Path): Boolean =
  executablePath?.normalize()?.startsWith(directory.normalize()) == true

fun Process.isRunningIn(directory: okio.Path): Boolean = isRunningIn(directory.toNioPath())
