/*
 * Adapts a size lookup to java.util.function.Function: apply ignores its key and returns
 * FileUtils.sizeOf for the constructor path.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class FileSizeFunction<T, R>(val path: String) : Function<String, Long> {
    override fun apply(key: String): Long {
        return getLength(key)
    }

    fun getLength(key: String): Long {
        val folder = File(path)
        return FileUtils.sizeOf(folder)
    }
}
