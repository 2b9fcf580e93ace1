/*
 * Gives computeIfAbsent a size function that measures the directory at the path passed to the
 * constructor.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class FileSizeMapper(private val path: String) : Function<String, Long> {
    override fun apply(key: String): Long {
        return this.getFileSize(key)
    }

    fun getFileSize(key: String): Long {
        return directorySize(File(this.path))
    }
}
