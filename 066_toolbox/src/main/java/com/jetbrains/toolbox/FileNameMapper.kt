/*
 * Maps a File to its bare name as a transform function.
 */
package com.jetbrains.toolbox

import java.io.File

object FileNameMapper: (File) -> CharSequence {
    override fun invoke(file: File): CharSequence {
        return file.name
    }
}
