/*
 * Function object that returns a process's inputStream, which is the child's standard output;
 * companion instance is the shared copy.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import kotlin.jvm.internal.Lambda

private class ProcessStdoutGetter private constructor() : Lambda<InputStream>(1), Function1<Process, InputStream> {
	override fun invoke(it: Process): InputStream {
		return it.inputStream
	}

	companion object {
		val instance = ProcessStdoutGetter()
	}
}
