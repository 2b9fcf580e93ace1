package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/**
 * A [FileFilter] implementation that filters only directories.
 *
 * This object provides functionality to filter files in a directory,
 * accepting only those that are directories.
 */
internal object DirectoryFilter : FileFilter {

    /**
     * Determines whether a given file is a directory.
     *
     * @param pathname The abstract pathname to be tested.
     * @return `true` if and only if the pathname is a directory; `false` otherwise.
     */
    override fun accept(pathname: File): Boolean {
        return pathname.isDirectory
    }
}
