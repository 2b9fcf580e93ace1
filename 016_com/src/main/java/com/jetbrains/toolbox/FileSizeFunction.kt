/*
 * Lets computeIfAbsent measure a directory, taking the size from the constructor's path, not the
 * key.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class FileSizeFunction<T, R>(private val path: String?) :
    Function<T, Long> {
    override fun apply(t: T): Long {
        return computeSize(t as String)
    }

    fun computeSize(key: String): Long {
        return FileUtils.getDirectorySize(File(path))
    }
}
