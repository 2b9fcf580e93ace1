/*
 * Wraps computeSize as a java.util.function.Function, so a map's computeIfAbsent can measure a
 * path the first time it is requested.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class FileSizeFunction(private val path: String) : Function<String, Long> {
    override fun apply(o: String): Long {
        return measureFileSize(o)
    }

    fun measureFileSize(path: String): Long {
        val directory = File(this.path)
        return computeSize(directory)
    }
}
