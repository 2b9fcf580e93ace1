/*
 * Returns the input string with one newline character appended.
 */
package com.jetbrains.toolbox

object NewlineAppender : (String) -> String {

    override operator fun invoke(p0: String): String {
        return p0 + '\n'
    }
}
