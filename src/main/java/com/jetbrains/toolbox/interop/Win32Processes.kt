package com.jetbrains.toolbox.interop

import okio.Path

/** The running processes of this Windows session, as the tool checkers and uninstallers read them. */
interface Win32Processes {
  /** Each running process's id with the path of its executable. */
  fun listProcesses(): List<Pair<Pid, Path>>
}
