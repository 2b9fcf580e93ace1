/*
 * A function object that returns a process's standard output stream for reading.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

private object ProcessInputStream : (Process) -> InputStream {

  override fun invoke(process: Process): InputStream = process.inputStream
}
