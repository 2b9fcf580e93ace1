/*
 * Selects a process's standard output stream as its input stream.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

internal object ProcessStdoutSelector : (Process) -> InputStream {
  override fun invoke(process: Process): InputStream = process.inputStream
}
