package com.jetbrains.toolbox.interop.processes

/** What one read of a process's output stream gave: new bytes in the buffer, or nothing yet. */
enum class ReadResult {
  NEW_DATA_ARRIVED,
  NOT_AVAILABLE,
}
