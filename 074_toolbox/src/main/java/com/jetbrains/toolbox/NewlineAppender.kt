/*
 * Appends one line feed to the given line.
 */
package com.jetbrains.toolbox

private object NewlineAppender : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence {
        return "$line\n"
    }
}
