/*
 * Writes a byte array to a process's standard input, then closes it, when invoked.
 */
package com.jetbrains.toolbox.process

private class ProcessInputWriter(private val process: Process, private val data: ByteArray) : () -> Unit {
  override fun invoke() {
    write()
  }

  private fun write() {
    return process.outputStream.use { stream ->
      stream.write(data)
      stream.close()
    }
  }
}
