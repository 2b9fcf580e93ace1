/*
 * Singleton function object that returns a process's stdout stream wherever a (Process) ->
 * InputStream is expected.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

private class ProcessStdoutProvider private constructor() : (Process) -> InputStream {
    override fun invoke(p1: Process): InputStream {
        return p1.inputStream
    }

    companion object {
        val INSTANCE = ProcessStdoutProvider()
    }
}
