/*
 * Singleton function object that returns a process's stderr stream wherever a (Process) ->
 * InputStream is expected.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

private class ProcessStderrProvider private constructor() : (Process) -> InputStream {
    override fun invoke(p1: Process): InputStream {
        return p1.errorStream
    }

    companion object {
        val INSTANCE = ProcessStderrProvider()
    }
}
