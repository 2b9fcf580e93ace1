/*
 * Maps a file to its bare name, without any parent directories.
 */
package com.jetbrains.toolbox

import java.io.File

internal object FileNameExtractor: (File) -> CharSequence {
    override fun invoke(file: File): CharSequence {
        return file.name
    }
}
