package com.jetbrains.toolbox.platform.os.process.model

import java.nio.file.Path

/** A running operating-system process and, where it could be read, the file it runs. */
data class Process(val pid: Pid, val executablePath: Path?)
