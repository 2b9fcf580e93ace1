/*
 * On invocation, writes the given bytes to the process's standard input and then closes that
 * stream.
 */
package com.jetbrains.toolbox.process

private class StdinWriter(private val process: Process, private val bytes: ByteArray) : () -> Unit {
    override fun invoke() = writeAndClose()

    fun writeAndClose(): Unit = process.outputStream.use {
        it.write(bytes)
        it.close()
    }
}
