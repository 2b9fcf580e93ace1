/*
 * Adapts FileBytesReader.escapePath as a (String) -> CharSequence function.
 */
package com.jetbrains.toolbox

object PathEscaper: (String) -> CharSequence {
    override fun invoke(path: String): CharSequence {
        return FileBytesReader.escapePath(path)
    }
}
