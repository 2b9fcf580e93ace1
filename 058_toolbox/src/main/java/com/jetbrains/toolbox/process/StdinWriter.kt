/*
 * Writes a given byte array to a process's standard input and closes the stream when invoked.
 */
package com.jetbrains.toolbox.process

internal class StdinWriter(
    private val process: Process,
    private val input: ByteArray,
) : () -> Unit {
    override fun invoke() = writeAndClose()

    fun writeAndClose() {
        process.outputStream.use {
            it.write(input)
            it.close()
        }
    }
}
