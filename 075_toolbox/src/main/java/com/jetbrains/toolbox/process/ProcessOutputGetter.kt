/*
 * Function object that returns a process's standard output stream for reading.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

internal object ProcessOutputGetter : (Process) -> InputStream {

    override fun invoke(process: Process): InputStream = process.inputStream
}
