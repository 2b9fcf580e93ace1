/*
 * Zero-argument function object that writes the held bytes to a process's standard input and then
 * closes that stream.
 */
package com.jetbrains.toolbox.process

import kotlin.jvm.internal.Lambda

private class ProcessInputWriter(val process: Process, val input: ByteArray) : Lambda<Unit>(0), Function0<Unit> {
	override fun invoke() {
		writeInputAndClose()
	}

	fun writeInputAndClose() {
		process.outputStream.use { it.write(input); it.close() }
	}
}
