/*
 * When invoked, writes a fixed byte array to the process's standard input and then closes that
 * stream.
 */
package com.jetbrains.toolbox.process

internal class ProcessInputWriter(private val process: Process, private val data: ByteArray) : Function0<Unit> {
    override fun invoke() {
        writeInput()
    }

    fun writeInput() {
        process.outputStream.use { outputStream ->
            outputStream.write(data)
            outputStream.close()
        }
    }
}
