/*
 * Accepts only paths that are existing directories, rejecting plain files.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

private object DirectoryFilter : FileFilter {
    override fun accept(pathName: File): Boolean {
        return pathName.isDirectory
    }
}
