/*
 * Maps a file to its final name, without parent directories.
 */
package com.jetbrains.toolbox

private object FileNameMapper: (java.io.File) -> String {
    override fun invoke(f: java.io.File): String =
        f.name
}
