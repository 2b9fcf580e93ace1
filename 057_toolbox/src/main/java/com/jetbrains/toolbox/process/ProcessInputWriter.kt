/*
 * Writes a fixed byte array to a started process's standard input, then closes that stream.
 */
package com.jetbrains.toolbox.process

internal class ProcessInputWriter(
  private val process: Process,
  private val input: ByteArray
) : () -> Unit {

  override fun invoke() = writeInputAndClose()

  fun writeInputAndClose() {
    process.outputStream.use { stream ->
      stream.write(input)
      stream.close()
    }
  }
}
