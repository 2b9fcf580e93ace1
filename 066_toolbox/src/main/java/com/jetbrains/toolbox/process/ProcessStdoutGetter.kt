package com.jetbrains.toolbox.process

import java.io.InputStream

/**
 * Returns [Process.getInputStream], the standard output of the given process.
 */
private object ProcessStdoutGetter : (Process) -> InputStream {
    override fun invoke(process: Process): InputStream {
        return process.inputStream
    }
}
