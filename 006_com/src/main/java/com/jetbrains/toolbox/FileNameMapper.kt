/*
 * Maps a File to its name alone, without any directory part.
 */
package com.jetbrains.toolbox

import java.io.File

internal object FileNameMapper : (File) -> CharSequence {
    override fun invoke(file: File): CharSequence = file.name
}
