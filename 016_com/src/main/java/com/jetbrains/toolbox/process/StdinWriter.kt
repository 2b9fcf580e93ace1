/*
 * Writes the whole byte array to a child's stdin, then closes it so the child sees end of input;
 * invoke lets it run as a () -> Unit task.
 */
package com.jetbrains.toolbox.process

private class StdinWriter(private val process: Process, private val data: ByteArray) : () -> Unit {
    override fun invoke() {
        writeAndClose()
    }

    fun writeAndClose() {
        process.outputStream.use {
            it.write(data)
            it.close()
        }
    }

}
