/*
 * Wraps a fixed directory path as a Function for computeIfAbsent, returning its size.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class FileSizeFunction(private val path: String) : Function<String, Long> {
    /**
     * The key argument is ignored; the size always comes from the constructor's path.
     */
    override fun apply(it: String): Long {
        val dir = File(path)
        val directorySize = FileUtils2.directorySize(dir)
        return directorySize
    }
}
