/*
 * Turns a File into its name alone, without parent directories.
 */
package com.jetbrains.toolbox

import java.io.File

internal object FileListFormatter : Function1<File, String> {
    override fun invoke(file: File): String {
        return file.name
    }
}
