/*
 * Maps a process to its standard error stream as a plain function value.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import kotlin.jvm.functions.Function1

internal object ProcessErrorStreamGetter : Function1<Process, InputStream> {
    override operator fun invoke(process: Process): InputStream {
        return process.errorStream
    }
}
