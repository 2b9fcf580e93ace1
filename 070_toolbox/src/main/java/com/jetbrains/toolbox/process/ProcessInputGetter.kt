/*
 * Maps a process to its standard output stream, which Java exposes as inputStream.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

private object ProcessInputGetter : Function1<Process, InputStream> {
    override fun invoke(process: Process): InputStream = process.inputStream
}
