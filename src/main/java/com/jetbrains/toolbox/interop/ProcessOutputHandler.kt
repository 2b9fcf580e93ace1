package com.jetbrains.toolbox.interop

import java.nio.file.Path

/**
 * When executing some process, this is the way we handle its output/error stream
 */
sealed interface ProcessOutputHandler {
    /**
     * Means we reroute the stream to some file
     */
    data class RedirectToFile(val file: Path) : ProcessOutputHandler

    /**
     * Means we pipe the stream to kotlin and be able to process it
     */
    fun interface ReadLineByLine : ProcessOutputHandler {
        /**
         * Called with one line of the piped stream at a time; a fun interface, so callers pass a
         * lambda.
         */
        fun read(line: String)
    }

    /**
     * Ignore the output of this process
     */
    data object Discard : ProcessOutputHandler
}
