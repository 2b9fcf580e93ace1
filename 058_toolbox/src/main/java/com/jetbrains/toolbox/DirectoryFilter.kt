/*
 * A FileFilter that accepts a file only when it is a directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object DirectoryFilter : FileFilter {

    override fun accept(candidate: File): Boolean {
        return candidate.isDirectory
    }
}
