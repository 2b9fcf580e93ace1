/*
 * Writes a fixed byte array to a process's standard input and then closes it, as a no-argument
 * function.
 */
package com.jetbrains.toolbox.process

private class ProcessStdinWriter(
  private val process: Process,
  private val data: ByteArray,
) : () -> Unit {
  override fun invoke() = writeAndClose()

  fun writeAndClose() {
    process.outputStream.use { stdin ->
      stdin.write(data)
      stdin.close()
    }
  }
}
