/*
 * Accepts only directories. The single shared instance serves every caller because the filter
 * holds no state.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryFileFilter : FileFilter {
    override fun accept(pathname: File): Boolean = pathname.isDirectory

    companion object {
        @JvmField
        val instance = DirectoryFileFilter()
    }
}
