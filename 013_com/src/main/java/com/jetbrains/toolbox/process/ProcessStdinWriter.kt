/*
 * Writes a fixed byte array to a process's standard input, then closes it so the process sees end
 * of input.
 */
package com.jetbrains.toolbox.process

import kotlin.jvm.functions.Function0

internal class ProcessStdinWriter(private val process: Process, private val input: ByteArray) : Function0<Unit> {
    override operator fun invoke() {
        val process: Process = this@ProcessStdinWriter.process
        val input: ByteArray = this@ProcessStdinWriter.input
        process.outputStream.use { stream ->
            stream.write(input)
            stream.close()
        }
    }
}
