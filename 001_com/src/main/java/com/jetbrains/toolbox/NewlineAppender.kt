/*
 * Returns the given string followed by a single newline character.
 */
package com.jetbrains.toolbox

internal object NewlineAppender : (String) -> CharSequence {
    override fun invoke(p1: String) = buildString {
        append(p1)
        append('\n')
    }
}
