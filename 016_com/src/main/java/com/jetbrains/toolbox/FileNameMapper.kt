/*
 * Maps a file to its name, the last part of its path.
 */
package com.jetbrains.toolbox

import java.io.File

private object FileNameMapper : (File) -> String {

    override fun invoke(file: File): String {
        return file.name
    }
}
