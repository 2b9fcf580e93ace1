/*
 * Writes a fixed byte array to a process's stdin, then closes it so the child sees end of input.
 */
package com.jetbrains.toolbox.process

internal class StdinWriter(private val process: Process, private val input: ByteArray) : () -> Unit {

    override fun invoke() {
        writeStdinAndClose()
    }

    private fun writeStdinAndClose() {
        process.outputStream.use { stdin ->
            stdin.write(input)
            stdin.close()
        }
    }
}
