package com.jetbrains.toolbox.platform.os.process

import com.jetbrains.toolbox.platform.os.process.model.Process

/** Lists the processes running on this machine. */
interface ProcessLister {
  fun listProcesses(): Sequence<Process>
}
