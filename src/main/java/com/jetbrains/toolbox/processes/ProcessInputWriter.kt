/*
 * A callable that writes the stored bytes to the process's standard input and then closes that
 * stream.
 */
package com.jetbrains.toolbox.processes

class ProcessInputWriter(private val process: Process,
                         private val input: ByteArray) : () -> Unit {
    override fun invoke() {
        process.outputStream.use {
            it.write(input)
            it.close()
        }
    }
}
