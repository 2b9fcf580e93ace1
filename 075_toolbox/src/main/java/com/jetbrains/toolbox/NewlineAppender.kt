/*
 * Returns the input string followed by one line feed character.
 */
package com.jetbrains.toolbox

internal object NewlineAppender : Function1<String, String> {
    override fun invoke(value: String): String = buildString {
        append(value)
        append('\n')
    }
}
