/*
 * Appends "\n" to a line, returning it as a CharSequence.
 */
package com.jetbrains.toolbox

object NewlineAppender: (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = line + "\n"
}
