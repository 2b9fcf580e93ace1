/*
 * Supplies a process's standard error stream wherever a (Process) -> InputStream selector is
 * expected.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

internal object ErrorStreamGetter : (Process) -> InputStream {
    override fun invoke(process: Process): InputStream = process.errorStream
}
