/*
 * Accepts a name when it starts with FILENAME_PREFIX and the listed directory argument exists as a
 * file or a directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

private object EntryPrefixFilter : FilenameFilter {
    override fun accept(directory: File, fileName: String): Boolean = fileName.startsWith(FILENAME_PREFIX) &&
        (directory.isFile || directory.isDirectory)

    private const val FILENAME_PREFIX = "\u0013\u0012›°®"
}
