/*
 * A function object that returns a process's standard error stream for reading.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

private object ProcessErrorStream : (Process) -> InputStream {

  override fun invoke(process: Process): InputStream = process.errorStream
}
