/*
 * Accepts exactly the paths for which File.isDirectory returns true.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object DirectoryFileFilter : FileFilter {

    override fun accept(pathname: File): Boolean {
        return pathname.isDirectory
    }
}
