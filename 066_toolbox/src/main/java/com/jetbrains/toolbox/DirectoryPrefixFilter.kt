/*
 * Accepts a name when it starts with FILENAME_PREFIX and the directory being listed is a
 * directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

private object DirectoryPrefixFilter : FilenameFilter {
    override fun accept(directory: File, fileName: String): Boolean =
        fileName.startsWith(FILENAME_PREFIX) && directory.isDirectory

    private const val FILENAME_PREFIX = "©"
}
