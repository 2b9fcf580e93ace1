package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class FileSizeFunction(private val path: String) : Function<String, Long> {

    /**
     * Ignores key and measures the path given at construction; CacheSizeTracker passes the same
     * string as both.
     */
    override fun apply(key: String): Long {
        return FileUtil.getDirectorySize(File(path))
    }
}
