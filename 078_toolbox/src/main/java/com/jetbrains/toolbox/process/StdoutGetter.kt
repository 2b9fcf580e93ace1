/*
 * Function object that yields a process's standard output, its inputStream, on invocation.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

private object StdoutGetter : (Process) -> InputStream {
    override fun invoke(process: Process): InputStream = process.inputStream
}
