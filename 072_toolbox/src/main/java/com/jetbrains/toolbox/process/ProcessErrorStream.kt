/*
 * Supplies a process's error stream to code that takes a stream-opening function.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

internal object ProcessErrorStream : (Process) -> InputStream {
    override fun invoke(p: Process): InputStream = p.errorStream
}
