package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

/**
 * Computes the size of the directory at [path]; the function argument is ignored.
 */
internal class FileSizeFunction(private val path: String) : Function<String, Long> {

    override fun apply(s: String): Long {
        return sizeOf(s)
    }

    fun sizeOf(path: String): Long {
        return directorySize(File(this.path))
    }
}
