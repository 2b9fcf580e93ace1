/*
 * Maps a File to its name alone, without the parent directory path.
 */
package com.jetbrains.toolbox

import java.io.File

internal object FileNameExtractor : (File) -> CharSequence {
    override fun invoke(p1: File) = p1.name
}
