package com.jetbrains.toolbox.process

/** Writes [data] to the process's stdin and closes it. */
internal class ProcessStdinWriter(
    private val process: Process,
    private val data: ByteArray,
  ) : () -> Unit {
    override operator fun invoke() {
      process.outputStream.use {
        it.write(data)
        it.close()
    }
  }
}
