/*
 * Maps a File to its last path component through File.name, with no path resolution.
 */
package com.jetbrains.toolbox

import java.io.File

internal object FileNameFunction : (File) -> String {
    override fun invoke(file: File): String {
        return file.name
    }
}
