/*
 * Maps a File to its name segment alone, without its parent directories.
 */
package com.jetbrains.toolbox

import java.io.File

object FileNameExtractor : (File) -> String {

    override fun invoke(file: File): String {
        return file.name
    }
}
