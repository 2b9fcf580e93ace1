/*
 * Writes a fixed byte array to a process's stdin and then closes it, as a no-argument callback.
 */
package com.jetbrains.toolbox.process

internal class ProcessStdinWriter(
  private val process: Process,
  private val bytes: ByteArray,
) : () -> Unit {

  override fun invoke() {
    writeAndClose()
  }

  fun writeAndClose() {
    process.outputStream.use {
      it.write(bytes)
      it.close()
    }
  }
}
