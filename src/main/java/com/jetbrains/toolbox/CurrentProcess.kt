package com.jetbrains.toolbox

/** The id of this process, as the start logs it. */
val currentProcessPid: Long
  get() = ProcessHandle.current().pid()
