/*
 * Maps a file to its name, which is the last segment of its path without the parent directories.
 */
package com.jetbrains.toolbox

import java.io.File

internal object FileNameMapper : (File) -> CharSequence {
    override fun invoke(p1: File): CharSequence = p1.name
}
