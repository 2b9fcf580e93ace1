package com.jetbrains.toolbox.process

/**
 * Writes the given [data] into the process's input stream and closes it.
 */
private class ProcessInputWriter(
    private val process: Process,
    private val data: ByteArray,
) : () -> Unit {
    fun writeAndClose() {
        process
            .outputStream
            .use {
                it.write(data)
                it.close()
            }
    }

    override fun invoke() {
        writeAndClose()
    }
}
