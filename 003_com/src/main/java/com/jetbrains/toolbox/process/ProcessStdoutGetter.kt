/*
 * Returns a process's standard output stream as a Process-to-InputStream function.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

private object ProcessStdoutGetter : (Process) -> InputStream {
  override fun invoke(process: Process) = process.inputStream
}
